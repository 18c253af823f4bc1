// Stand-in for GeckoLib's GeoRenderer: a renderer of GeckoLib animatables, with its model; draws a baked model's
// bones into a buffer, vertex by vertex.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Vector3f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtil;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    /** Draws each top-level bone of the model with its children. */
    default void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
                                VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        for (GeoBone bone : model.topLevelBones()) {
            // Always draws in opaque white (0xFFFFFFFF), where GeckoLib passes the renderer's
            // render colour into this method.
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
        }
    }

    /** Draws the bone's cubes and then its children, unless it is hidden. */
    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                   VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        if (bone.isHidden()) {
            return;
        }
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        for (GeoCube cube : bone.getCubes()) {
            poseStack.pushPose();
            RenderUtil.translateToPivotPoint(poseStack, cube);
            RenderUtil.rotateMatrixAroundCube(poseStack, cube);
            RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
            for (GeoQuad quad : cube.quads()) {
                Vector3f normal = poseStack.last().normal().transform(new Vector3f(quad.normal()));
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f p = poseStack.last().pose().transformPosition(new Vector3f(vertex.position()));
                    buffer.addVertex(p.x(), p.y(), p.z(), renderColor, vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                            normal.x(), normal.y(), normal.z());
                }
            }
            poseStack.popPose();
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
        }
        poseStack.popPose();
    }
}
