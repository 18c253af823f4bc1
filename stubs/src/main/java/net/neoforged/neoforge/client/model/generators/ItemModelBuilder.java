// Stand-in for NeoForge's ItemModelBuilder: an item model being generated: its parent, textures and overrides.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the parent, textures and overrides reach the JSON, and texture() does no existence check;
 * NeoForge's builder also writes elements, display transforms and render type, and rejects
 * textures its ExistingFileHelper cannot find.
 */
public class ItemModelBuilder extends ModelFile {
    private ModelFile parent;
    private final Map<String, String> textures = new LinkedHashMap<>();
    private final List<OverrideBuilder> overrides = new ArrayList<>();

    public ItemModelBuilder(ResourceLocation location) {
        super(location);
    }

    public ItemModelBuilder parent(ModelFile parent) {
        this.parent = parent;
        return this;
    }

    public ItemModelBuilder texture(String key, ResourceLocation texture) {
        textures.put(key, texture.toString());
        return this;
    }

    public OverrideBuilder override() {
        OverrideBuilder override = new OverrideBuilder();
        overrides.add(override);
        return override;
    }

    /** The model file's JSON. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (parent != null) {
            json.addProperty("parent", parent.getLocation().toString());
        }
        if (!textures.isEmpty()) {
            JsonObject t = new JsonObject();
            textures.forEach(t::addProperty);
            json.add("textures", t);
        }
        if (!overrides.isEmpty()) {
            JsonArray o = new JsonArray();
            overrides.forEach(b -> o.add(b.toJson()));
            json.add("overrides", o);
        }
        return json;
    }

    /** One override: the model used when every predicate reaches its value. */
    public class OverrideBuilder {
        private ModelFile model;
        private final Map<ResourceLocation, Float> predicates = new LinkedHashMap<>();

        public OverrideBuilder model(ModelFile model) {
            this.model = model;
            return this;
        }

        public OverrideBuilder predicate(ResourceLocation key, float value) {
            predicates.put(key, value);
            return this;
        }

        public ItemModelBuilder end() {
            return ItemModelBuilder.this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("model", model.getLocation().toString());
            JsonObject p = new JsonObject();
            predicates.forEach((k, v) -> p.addProperty(k.toString(), v));
            json.add("predicate", p);
            return json;
        }
    }
}
