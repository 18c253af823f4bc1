package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.joml.Quaternionf;

/**
 * Draws the attitude display's hologram: a craft arrow (nose toward the body's -Z) with, when
 * shown, the body axes, the set height above the block and the set scale, turned by the render
 * orientation of the craft the display is on; below or above it, when shown, a level ground plane
 * at the ground plane height.
 */
public class AttitudeDisplayRenderer implements BlockEntityRenderer<AttitudeDisplayBlockEntity> {
    private static final float AXIS_LENGTH = 0.5f;
    private static final float AXIS_WIDTH = 0.02f;

    public AttitudeDisplayRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AttitudeDisplayBlockEntity display, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // This render type takes position and colour only, with no texture, which is all quad
        // writes.
        VertexConsumer buffer = buffers.getBuffer(RenderType.lightning());
        float scale = (float) display.getDisplayScale();
        poseStack.pushPose();
        // The origin is the top centre of the block, raised by the display height.
        poseStack.translate(0.5, 1.0 + display.getDisplayHeight(), 0.5);
        // This inner pose holds the rotation and scale for the arrow and axes only. The ground
        // plane is drawn after the pop, so it stays level.
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf(AttitudeTargetUtil.getRenderOrientation(
                AttitudeTargetUtil.getContainingSubLevel(display.getLevel(), display.getBlockPos(), display))));
        poseStack.scale(scale, scale, scale);
        PoseStack.Pose pose = poseStack.last();
        // A flat arrow in the y = 0 plane with its tip at z = -0.5, the craft's nose.
        quad(buffer, pose, 0xC0FFFFFF, 0, 0, -0.5f, -0.4f, 0, 0.2f, 0, 0, 0.35f, 0.4f, 0, 0.2f);
        if (display.isShowAxes()) {
            // The axis strips run along +X (red), +Y (green) and -Z (blue, toward the nose).
            quad(buffer, pose, 0xC0FF4040, 0, -AXIS_WIDTH, 0, AXIS_LENGTH, -AXIS_WIDTH, 0, AXIS_LENGTH, AXIS_WIDTH, 0, 0, AXIS_WIDTH, 0);
            quad(buffer, pose, 0xC040FF40, -AXIS_WIDTH, 0, 0, AXIS_WIDTH, 0, 0, AXIS_WIDTH, AXIS_LENGTH, 0, -AXIS_WIDTH, AXIS_LENGTH, 0);
            quad(buffer, pose, 0xC04040FF, -AXIS_WIDTH, 0, 0, AXIS_WIDTH, 0, 0, AXIS_WIDTH, 0, -AXIS_LENGTH, -AXIS_WIDTH, 0, -AXIS_LENGTH);
        }
        poseStack.popPose();
        if (display.isShowGroundPlane()) {
            // Scale is not on the stack here, so the plane's side equals the scale. Example: scale
            // 2 gives a 2 by 2 block square.
            float half = scale / 2.0f;
            float y = (float) display.getGroundPlaneHeight();
            quad(buffer, poseStack.last(), 0x6040A040, -half, y, -half, -half, y, half, half, y, half, half, y, -half);
        }
        poseStack.popPose();
    }

    /**
     * corners must hold at least four xyz triples (12 floats). Extra values are ignored, and fewer
     * throw.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, int color, float... corners) {
        for (int i = 0; i < 12; i += 3) {
            buffer.addVertex(pose, corners[i], corners[i + 1], corners[i + 2]).setColor(color);
        }
    }
}
