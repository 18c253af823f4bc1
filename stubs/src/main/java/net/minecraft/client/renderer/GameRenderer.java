// Stand-in for Minecraft's GameRenderer: holds the main camera and draws the level for a frame (through the entity and
// block entity renderers and the render stage events, into the client's buffers).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

import java.util.ArrayList;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** One frame of the level: the camera angles event, the stage after the sky, the entities and the stage after them, then the block entities;
     *  everything is drawn relative to the camera. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // the camera's angles for the frame, which listeners may change
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles(mainCamera, partialTick,
                minecraft.player.getYRot(), minecraft.player.getXRot(), 0));
        Vec3 camera = mainCamera.getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack poseStack = new PoseStack();
        // Identity matrices here, unlike the game's view and projection.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, deltaTracker, new Matrix4f()));
        // No chunks or terrain are drawn; only entities and block entities.
        for (Entity entity : new ArrayList<>(level.getEntities())) {
            Vec3 at = entity.position().subtract(camera);
            minecraft.getEntityRenderDispatcher().render(entity, at.x, at.y, at.z, entity.getYRot(), partialTick, poseStack, buffers,
                    LevelRenderer.getLightColor(level, entity.blockPosition()));
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, deltaTracker, new Matrix4f()));
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        for (BlockEntity blockEntity : new ArrayList<>(level.getBlockEntities())) {
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, buffers);
        }
        poseStack.popPose();
        buffers.endBatch();
    }
}
