/*
 * Renders the item form of a GeckoLib block model so that it fills one block in every display
 * context. On first use, bounds() fixes the model's box in model space, either from the item's
 * override or from computeBounds. computeBounds walks every bone and cube with a scratch PoseStack
 * and collects transformed vertex minima and maxima. Each frame, renderByItem applies the
 * display-context transform around the block centre, scales the model so that its largest side
 * spans one block times the item's boost, moves the box centre to the block centre, and then hands
 * off to GeoItemRenderer.
 */
package com.seltanix.client.renderer;

import com.seltanix.client.model.SeltanixItemGeoModel;
import com.seltanix.item.SeltanixGeoBlockItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Renders a {@code .geo.json} block model in item display contexts. The model's vertex bounds
 * are fitted into a unit block and centred, then the block-item style transform for the
 * current display context is applied.
 */
public class SeltanixGeoBlockItemRenderer extends GeoItemRenderer<SeltanixGeoBlockItem> {
    /**
     * ItemTransform takes rotation in degrees, translation, and scale; the GUI view is tilted 30
     * degrees and turned 225 degrees at 0.625 scale.
     */
    private static final ItemTransform GUI = new ItemTransform(
            new Vector3f(30f, 225f, 0f), new Vector3f(), new Vector3f(0.625f, 0.625f, 0.625f));
    private static final ItemTransform GROUND = new ItemTransform(
            new Vector3f(), new Vector3f(0f, 0.1875f, 0f), new Vector3f(0.25f, 0.25f, 0.25f));
    private static final ItemTransform FIXED = new ItemTransform(
            new Vector3f(), new Vector3f(), new Vector3f(0.5f, 0.5f, 0.5f));
    private static final ItemTransform THIRD_PERSON = new ItemTransform(
            new Vector3f(75f, 45f, 0f), new Vector3f(0f, 0.15625f, 0f), new Vector3f(0.375f, 0.375f, 0.375f));
    /**
     * The left-hand cases apply this and THIRD_PERSON with the mirror flag set.
     */
    private static final ItemTransform FIRST_PERSON = new ItemTransform(
            new Vector3f(0f, 45f, 0f), new Vector3f(), new Vector3f(0.4f, 0.4f, 0.4f));

    /**
     * Unit cube used when the model cannot be baked or has no vertices; its extent of 1 leaves the
     * scale at 1.
     */
    private static final float[] DEFAULT_BOUNDS = {0f, 0f, 0f, 1f, 1f, 1f};

    private final SeltanixGeoBlockItem item;
    /**
     * Null until the first render, then reused by this renderer instance.
     */
    private float[] bounds;
    /**
     * Static, so the railgun report is printed once across all renderer instances.
     */
    private static boolean BOUNDS_REPORTED;

    public SeltanixGeoBlockItemRenderer(SeltanixGeoBlockItem item) {
        super(new SeltanixItemGeoModel<>(item.getModelResource(),
                item.getTextureResource(), item.getAnimationResource()));
        this.item = item;
    }

    @Override
    public void renderByItem(ItemStack itemStack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        float[] b = bounds();
        // Largest side of the box; for example, bounds {-1,0,-1,2,3,2} give sides of 3, 3 and 3,
        // so the extent is 3 and the scale is 1/3.
        float extent = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
        // Guards against division by zero for bounds that are flat or a single point.
        float scale = extent > 1.0e-6f ? 1.0f / extent : 1f;
        float boost = item.getDisplayScaleBoost();

        poseStack.pushPose();
        // Moving to the block centre makes the context transform rotate and scale about the middle
        // of the block.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        // Read as x, y, z; a null offset skips the shift.
        float[] offset = item.getDisplayOffset();
        if (offset != null) {
            poseStack.translate(offset[0], offset[1], offset[2]);
        }
        // Contexts without a case, such as HEAD, get no extra transform.
        switch (displayContext) {
            case GUI -> GUI.apply(false, poseStack);
            case GROUND -> GROUND.apply(false, poseStack);
            case FIXED -> FIXED.apply(false, poseStack);
            case THIRD_PERSON_RIGHT_HAND -> THIRD_PERSON.apply(false, poseStack);
            case THIRD_PERSON_LEFT_HAND -> THIRD_PERSON.apply(true, poseStack);
            case FIRST_PERSON_RIGHT_HAND -> FIRST_PERSON.apply(false, poseStack);
            case FIRST_PERSON_LEFT_HAND -> FIRST_PERSON.apply(true, poseStack);
            default -> {
            }
        }
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        // Scale the model to fit a unit block and move its bounds centre to the block centre.
        float fitScale = scale * boost;
        poseStack.scale(fitScale, fitScale, fitScale);
        // After scaling by s, shifting by 0.5/s minus the box centre puts that centre at 0.5 in
        // the outer space; for example, a centre c ends at s*(c + 0.5/s - c) = 0.5.
        poseStack.translate(0.5f / fitScale - (b[0] + b[3]) * 0.5f,
                0.5f / fitScale - (b[1] + b[4]) * 0.5f,
                0.5f / fitScale - (b[2] + b[5]) * 0.5f);
        // Counteracts the centring offset the base item renderer applies.
        poseStack.translate(-0.5f, -0.51f, -0.5f);
        super.renderByItem(itemStack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        // Restores the caller's pose so that none of these transforms leak into later rendering.
        poseStack.popPose();
    }

    /** Model vertex bounds {minX, minY, minZ, maxX, maxY, maxZ}, computed once and cached. */
    private float[] bounds() {
        if (bounds == null) {
            // The override is used as given and must hold six values in the same order.
            float[] override = item.getDisplayBounds();
            bounds = override != null ? override : computeBounds();
            // One diagnostic line for the railgun model, printed together with its extent.
            if (!BOUNDS_REPORTED && item.getModelResource().getPath().equals("geo/railgun.geo.json")) {
                BOUNDS_REPORTED = true;
                float extent = Math.max(bounds[3] - bounds[0],
                        Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]));
                System.out.println("[Seltanix:BOUNDS] railgun fit bounds={" + bounds[0] + "," + bounds[1]
                        + "," + bounds[2] + "," + bounds[3] + "," + bounds[4] + "," + bounds[5]
                        + "} extent=" + extent);
            }
        }
        return bounds;
    }

    private float[] computeBounds() {
        BakedGeoModel model;
        try {
            // A baking failure falls back to DEFAULT_BOUNDS so that item rendering still goes
            // ahead.
            model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item, this));
        } catch (Exception e) {
            return DEFAULT_BOUNDS;
        }
        // Minima start at +infinity and maxima at -infinity, so the first vertex sets all six
        // values.
        double[] acc = {
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Starts at the identity, so the bounds are measured from the model origin.
        PoseStack scratch = new PoseStack();
        for (GeoBone bone : model.topLevelBones()) {
            walkBone(scratch, bone, acc);
        }
        // A minimum still at +infinity means no vertex was visited.
        if (acc[0] == Double.POSITIVE_INFINITY) {
            return DEFAULT_BOUNDS;
        }
        return new float[]{(float) acc[0], (float) acc[1], (float) acc[2],
                (float) acc[3], (float) acc[4], (float) acc[5]};
    }

    private void walkBone(PoseStack poseStack, GeoBone bone, double[] acc) {
        poseStack.pushPose();
        // Applies the bone's own pivot, rotation and scale on top of its parent's pose.
        RenderUtil.prepMatrixForBone(poseStack, bone);
        for (GeoCube cube : bone.getCubes()) {
            poseStack.pushPose();
            RenderUtil.translateToPivotPoint(poseStack, cube);
            RenderUtil.rotateMatrixAroundCube(poseStack, cube);
            RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
            // Copied so that transforming points cannot change the pose stack.
            Matrix4f matrix = new Matrix4f(poseStack.last().pose());
            for (GeoQuad quad : cube.quads()) {
                // Null quads are skipped, since a cube may leave some faces empty.
                if (quad == null) {
                    continue;
                }
                for (GeoVertex vertex : quad.vertices()) {
                    Vector4f p = new Vector4f(vertex.position().x(), vertex.position().y(),
                            vertex.position().z(), 1f);
                    // w = 1 so that the matrix's translation is applied to the point.
                    matrix.transform(p);
                    acc[0] = Math.min(acc[0], p.x());
                    acc[1] = Math.min(acc[1], p.y());
                    acc[2] = Math.min(acc[2], p.z());
                    acc[3] = Math.max(acc[3], p.x());
                    acc[4] = Math.max(acc[4], p.y());
                    acc[5] = Math.max(acc[5], p.z());
                }
            }
            // Popping here keeps the cube's rotation from carrying over to sibling cubes or child
            // bones.
            poseStack.popPose();
        }
        for (GeoBone child : bone.getChildBones()) {
            // Children are walked inside the parent's push, so they inherit the parent's
            // transform.
            walkBone(poseStack, child, acc);
        }
        poseStack.popPose();
    }
}
