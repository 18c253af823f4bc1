/*
 * Draws a small cone over one marked entity after it renders, tinted by the local player's
 * distance to it. The render hook returns unless a local player exists and the entity's id equals
 * the id held by ClientMarkerState, so only the marked entity gets a cone. A colour from the
 * distance gradient and a height from the entity's bounding box feed drawCone. That method builds
 * the cone from double-sided triangles, each sent to the lightning buffer as a quad whose last
 * vertex is repeated.
 */
package com.seltanix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/** Renders a colored cone above the entity the local player has marked. */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class MarkerRenderHandler {

    private static final int CONE_SEGMENTS = 8;
    private static final float CONE_RADIUS = 0.28f;
    private static final float CONE_HEIGHT = 0.5f;
    /**
     * The tip sits this far above the top of the bounding box and the base sits CONE_HEIGHT higher
     * still, so the cone points down at the entity.
     */
    private static final float TIP_Y_OFFSET = 0.35f; // above the entity's head
    private static final float ALPHA = 0.9f;

    // Gradient stops: blue = well within range, red = at the range limit.
    private static final float SAFE_R = 0.25f, SAFE_G = 0.55f, SAFE_B = 1.0f;
    private static final float WARN_R = 1.0f, WARN_G = 0.15f, WARN_B = 0.15f;
    /**
     * Because warnStart is clamped at zero, a range shorter than this window turns red across the
     * whole range.
     */
    private static final double WARNING_WINDOW = 5.0; // color shifts to red over the last N blocks of range
    private static final double MARK_RANGE = 32.0;

    private MarkerRenderHandler() {}

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        Player localPlayer = Minecraft.getInstance().player;
        if (localPlayer == null) return;
        if (event.getEntity().getId() != ClientMarkerState.get()) return;

        // Blue when close, fading to red over the last 5 blocks of range.
        double range = MARK_RANGE;
        double distance = localPlayer.distanceTo(event.getEntity());
        float[] color = colorForDistance(distance, range);

        // Heights are measured in the pose stack's current space from the entity origin, so a
        // taller bounding box lifts the cone.
        float tipY = event.getEntity().getBbHeight() + TIP_Y_OFFSET;
        float baseY = tipY + CONE_HEIGHT;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        // The lightning render type accepts four vertices per primitive, which is why triangles
        // are emitted through quad.
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f mat = poseStack.last().pose();

        drawCone(vc, mat, tipY, baseY, color);
    }

    /**
     * Returns pure blue up to warnStart, then interpolates linearly to red at the range limit.
     * With range 32, warnStart is 27 and span 5, so a distance of 29.5 gives t = 0.5 and red =
     * 0.625, and anything past 32 clamps to full red. A non-positive span forces t = 1.
     */
    private static float[] colorForDistance(double distance, double range) {
        double warnStart = Math.max(0, range - WARNING_WINDOW);
        double span = range - warnStart;
        double t = span <= 0 ? 1 : Mth.clamp((distance - warnStart) / span, 0, 1);
        float r = (float) Mth.lerp(t, SAFE_R, WARN_R);
        float g = (float) Mth.lerp(t, SAFE_G, WARN_G);
        float b = (float) Mth.lerp(t, SAFE_B, WARN_B);
        return new float[]{r, g, b};
    }

    private static void drawCone(VertexConsumer vc, Matrix4f mat, float tipY, float baseY, float[] color) {
        float tipX = 0f, tipZ = 0f;
        float centerX = 0f, centerZ = 0f;

        for (int i = 0; i < CONE_SEGMENTS; i++) {
            // Eight segments split the circle into 45° slices, with a2 of the last slice landing
            // back on a1 = 0 so the ring closes.
            double a1 = (double) i / CONE_SEGMENTS * Math.PI * 2;
            double a2 = (double) (i + 1) / CONE_SEGMENTS * Math.PI * 2;

            float x1 = (float) (Math.cos(a1) * CONE_RADIUS), z1 = (float) (Math.sin(a1) * CONE_RADIUS);
            float x2 = (float) (Math.cos(a2) * CONE_RADIUS), z2 = (float) (Math.sin(a2) * CONE_RADIUS);

            // Side wall (tip -> base edge) and base disc, each drawn double-sided so the
            // cone stays a cone from every angle.
            triangleBothSides(vc, mat, color,
                    tipX, tipY, tipZ, x1, baseY, z1, x2, baseY, z2);
            // The base vertices are passed in reverse order (x2 before x1) compared with the side
            // wall.
            triangleBothSides(vc, mat, color,
                    centerX, baseY, centerZ, x2, baseY, z2, x1, baseY, z1);
        }
    }

    private static void triangleBothSides(VertexConsumer vc, Matrix4f mat, float[] color,
                                          float x0, float y0, float z0,
                                          float x1, float y1, float z1,
                                          float x2, float y2, float z2) {
        // The third vertex is repeated as the fourth, so each quad collapses to a triangle. The
        // second call swaps two vertices to flip the winding, so the face is drawn whichever side
        // faces the camera.
        quad(vc, mat, color, x0, y0, z0, x1, y1, z1, x2, y2, z2, x2, y2, z2);
        quad(vc, mat, color, x0, y0, z0, x2, y2, z2, x1, y1, z1, x1, y1, z1);
    }

    private static void quad(VertexConsumer vc, Matrix4f mat, float[] color,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4) {
        vc.addVertex(mat, x1, y1, z1).setColor(color[0], color[1], color[2], ALPHA);
        vc.addVertex(mat, x2, y2, z2).setColor(color[0], color[1], color[2], ALPHA);
        vc.addVertex(mat, x3, y3, z3).setColor(color[0], color[1], color[2], ALPHA);
        vc.addVertex(mat, x4, y4, z4).setColor(color[0], color[1], color[2], ALPHA);
    }
}
