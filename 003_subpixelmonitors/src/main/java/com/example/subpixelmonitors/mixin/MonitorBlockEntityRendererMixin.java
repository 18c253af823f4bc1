/*
 * Draws a subpixel mask over each computer monitor after it renders, fading it in as the camera
 * nears. The hook skips shadow passes and frames with no player. It measures camera distance to
 * the bounding box of the whole monitor cluster (the origin monitor when linked, otherwise this
 * tile) and turns that distance into an alpha with smoothstep. It then hands the alpha to
 * SubpixelRenderer.renderMask for the tile being drawn.
 */
package com.example.subpixelmonitors.mixin;

import com.example.subpixelmonitors.client.SubpixelRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dan200.computercraft.client.integration.ShaderMod;
import dan200.computercraft.client.render.monitor.MonitorBlockEntityRenderer;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MonitorBlockEntityRenderer.class, remap = false)
public class MonitorBlockEntityRendererMixin {

    /**
     * Injecting at TAIL means the mask is drawn after the monitor's own rendering.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void injectSubpixelOverlay(MonitorBlockEntity tile, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int combinedLight, int combinedOverlay, CallbackInfo ci) {
        if (ShaderMod.get().isRenderingShadowPass())
            return;

        var mc = Minecraft.getInstance();
        if (mc.player == null)
            return;

        // Link to origin monitor if present to find the cluster's bounding box
        var originMon = tile.getOriginClientMonitor();
        var origin = originMon != null ? originMon.getOrigin() : null;

        // Use origin monitor if found, otherwise use current tile
        MonitorBlockEntity targetTile = origin != null ? origin : tile;

        AABB box = targetTile.getRenderBoundingBox();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();

        double distance = distanceToBox(box, camera);

        double startFade = 1.5;
        double fullFade = 0.5;
        double maxBrightness = SubpixelRenderer.getMaxAlpha();

        // Smoothstep fade-in as the camera approaches within startFade of the monitor
        double t = Math.min(1.0, Math.max(0.0, (startFade - distance) / (startFade - fullFade)));
        double smoothStep = t * t * (3.0 - 2.0 * t);

        float alpha = (float) (maxBrightness * smoothStep);

        SubpixelRenderer.renderMask(poseStack, bufferSource, tile, alpha);
    }

    /**
     * Returns 0 when pos is inside the box; on each axis the gap is clamped to zero while pos lies
     * between min and max.
     */
    private static double distanceToBox(AABB box, Vec3 pos) {
        double dx = Math.max(Math.max(box.minX - pos.x, 0.0), pos.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - pos.y, 0.0), pos.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - pos.z, 0.0), pos.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
