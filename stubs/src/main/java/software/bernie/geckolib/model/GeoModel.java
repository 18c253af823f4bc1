// Stand-in for GeckoLib's GeoModel: where an animatable's model, texture and animation files are, the baked model's
// bones, and the animatable's custom bone changes before each draw.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Bakes the model file straight from the classpath on each call and keeps only the last baked
 * model, where GeckoLib looks baked models up in a cache it fills when resources reload.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    /**
     * The animation file is never read in this stub, so no keyframe animation moves the bones;
     * GeckoLib plays the controllers' animations from it before the custom changes.
     */
    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
        return getModelResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Changes the bones of the model about to be drawn (hide, turn, move), after its animations. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /** The bone of that name in the model last baked for this model, searched through all bones. */
    public Optional<GeoBone> getBone(String name) {
        return currentModel == null ? Optional.empty() : find(currentModel.topLevelBones(), name);
    }

    private static Optional<GeoBone> find(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            Optional<GeoBone> found = bone.getName().equals(name) ? Optional.of(bone) : find(bone.getChildBones(), name);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /** The baked model of the file (assets/<namespace>/<path> on the classpath, a Bedrock geometry file), its bones in
     *  the file's pose (baked anew for each draw); throws, as GeckoLib does, for a model file it can't find. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        currentModel = bake(location);
        return currentModel;
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("Unable to find model: " + location);
            }
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject description = geometry.getAsJsonObject("description");
            float texW = description.has("texture_width") ? description.get("texture_width").getAsFloat() : 16;
            float texH = description.has("texture_height") ? description.get("texture_height").getAsFloat() : 16;
            Map<String, GeoBone> bones = new HashMap<>();
            List<GeoBone> top = new ArrayList<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject json = element.getAsJsonObject();
                Vector3f pivot = vec(json, "pivot");
                Vector3f rotation = vec(json, "rotation").mul((float) Math.PI / 180f);
                GeoBone bone = new GeoBone(json.get("name").getAsString(), pivot.x, pivot.y, pivot.z);
                bone.setRotX(rotation.x);
                bone.setRotY(rotation.y);
                bone.setRotZ(rotation.z);
                for (JsonElement cube : json.has("cubes") ? json.getAsJsonArray("cubes") : new JsonArray()) {
                    bone.getCubes().add(cube(cube.getAsJsonObject(), texW, texH));
                }
                bones.put(bone.getName(), bone);
                if (json.has("parent")) {
                    bones.get(json.get("parent").getAsString()).getChildBones().add(bone);
                } else {
                    top.add(bone);
                }
            }
            return new BakedGeoModel(top);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read model: " + location, e);
        }
    }

    /** A box (origin and size in pixels) as its six faces, in model units; each face samples the box's uv corner. */
    private static GeoCube cube(JsonObject json, float texW, float texH) {
        Vector3f from = vec(json, "origin").div(16f);
        Vector3f to = vec(json, "size").div(16f).add(from);
        // GeckoLib maps each face of a box to its own area of the texture, or reads per-face uv
        // objects; here every vertex shares the box's uv corner, so a cube takes a single texel,
        // and a per-face uv object falls back to 0, 0.
        JsonArray uv = json.has("uv") && json.get("uv").isJsonArray() ? json.getAsJsonArray("uv") : null;
        float u = uv == null ? 0 : uv.get(0).getAsFloat() / texW;
        float v = uv == null ? 0 : uv.get(1).getAsFloat() / texH;
        GeoQuad[] quads = new GeoQuad[6];
        for (Direction face : Direction.values()) {
            GeoVertex[] corners = new GeoVertex[4];
            for (int i = 0; i < 4; i++) {
                float a = (i == 1 || i == 2) ? 1 : 0;
                float b = i >= 2 ? 1 : 0;
                float[] p = new float[3];
                int axis = face.getAxis().ordinal();
                p[axis] = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 1 : 0;
                p[(axis + 1) % 3] = a;
                p[(axis + 2) % 3] = b;
                corners[i] = new GeoVertex(new Vector3f(lerp(from.x, to.x, p[0]), lerp(from.y, to.y, p[1]), lerp(from.z, to.z, p[2])), u, v);
            }
            quads[face.ordinal()] = new GeoQuad(corners, new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ()));
        }
        return new GeoCube(quads, vec(json, "pivot"), vec(json, "rotation").mul((float) Math.PI / 180f));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static Vector3f vec(JsonObject json, String key) {
        if (!json.has(key)) {
            return new Vector3f();
        }
        JsonArray a = json.getAsJsonArray(key);
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
}
