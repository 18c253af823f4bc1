/*
 * Draws the drone entity as a spinning blue diamond made of two mirrored pyramids, plus up to two
 * straight cyan beams toward its targets. render builds the diamond inside a rotated pose, then
 * pops that pose so the beams are drawn unrotated, from an origin at the entity's render position.
 * All geometry passes through helpers that emit each face twice with opposite winding, so it shows
 * from either side. Vertices go straight into the lightning render type with flat colours and no
 * texture.
 */
package com.seltanix.client;

import com.seltanix.entity.DroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DroneRenderer extends EntityRenderer<DroneEntity> {

    // Placeholder texture — ResourceLocation must not be null
    private static final ResourceLocation UNUSED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    // Pyramid geometry
    private static final float PYRAMID_RADIUS = 0.22f;  // half-width of the square base
    /**
     * The top pyramid spans y 0.05 to 0.27 and the bottom one y -0.05 to -0.27, so the diamond is
     * 0.54 blocks tall with a 0.10 gap at its waist.
     */
    private static final float PYRAMID_HEIGHT = 0.22f;  // height of each pyramid
    private static final float GAP_HALF = 0.05f;        // gap between the two pyramids at centre
    /**
     * At 4 degrees per tick the diamond turns once every 90 ticks.
     */
    private static final float ROTATION_DEG_PER_TICK = 4f;

    // Colors (RGBA 0–1)
    private static final float CUBE_R = 0.15f,  CUBE_G = 0.40f,  CUBE_B = 0.95f,  CUBE_A = 1.0f;
    private static final float LASER_R = 0.30f, LASER_G = 0.90f, LASER_B = 1.00f, LASER_A = 0.9f;

    // Laser beam half-width (world units)
    private static final float LASER_HALF_WIDTH = 0.03f;

    public DroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(DroneEntity entity) {
        // The lightning render type carries only position and colour, so this texture is never
        // sampled; the method exists only because the override is required.
        return UNUSED_TEXTURE;
    }

    @Override
    public void render(DroneEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Adding the partial tick gives a fractional count, so the spin advances smoothly between
        // ticks. For example, tickCount 45 with partialTick 0.5 gives 45.5 × 4 = 182 degrees.
        float ticks = entity.tickCount + partialTick;

        // ── Spinning diamond ────────────────────────────────────────────
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(ticks * ROTATION_DEG_PER_TICK));

        // The lightning render type groups every four vertices into one quad, and the vertex
        // helpers below rely on that.
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        org.joml.Matrix4f mat = poseStack.last().pose();

        // Two pyramids back-to-back forming a diamond:
        //   TOP: base at centerY+GAP, apex at centerY+GAP+HEIGHT
        //   BOT: apex at centerY-GAP-HEIGHT, base at centerY-GAP
        renderPyramid(vc, mat,  GAP_HALF, GAP_HALF + PYRAMID_HEIGHT, PYRAMID_RADIUS);
        renderPyramid(vc, mat, -GAP_HALF, -(GAP_HALF + PYRAMID_HEIGHT), PYRAMID_RADIUS);

        // Popping before the beams keeps them out of the spin; otherwise their far ends would
        // sweep around the drone.
        poseStack.popPose();

        // ── Nearest-target laser (entity → nearest target), own transform ─
        // Both laser endpoints use getPosition(partialTick) so the beam
        // moves smoothly with the entity rather than snapping between ticks.
        if (entity.getNearestLaserTicks() > 0) {
            // Each beam is drawn only while its tick counter on the entity is positive. A null
            // target is skipped inside renderLaserTo.
            renderLaserTo(entity, entity.getNearestTargetEntity(), partialTick, poseStack, buffer);
        }

        // ── Aim laser (entity → target) ──────────────────────────────
        if (entity.getAimLaserTicks() > 0) {
            renderLaserTo(entity, entity.getAimTargetEntity(), partialTick, poseStack, buffer);
        }

        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Renders a straight laser from the entity's smoothly-interpolated position
     * to the middle of the given target's interpolated bounding box.
     */
    private void renderLaserTo(DroneEntity entity, @org.jetbrains.annotations.Nullable Entity target,
                                float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        if (target == null) return;
        Vec3 selfPos = entity.getPosition(partialTick);
        // Aims at half the target's bounding-box height above its feet. For example, a 1.8-tall
        // target standing at y 64 gives an end point at y 64.9.
        Vec3 targetPoint = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.5, 0);
        // The pose origin already sits at the drone, so the beam starts at Vec3.ZERO and ends at
        // the target's offset from the drone.
        Vec3 relativeTarget = targetPoint.subtract(selfPos);
        renderLaser(poseStack, buffer.getBuffer(RenderType.lightning()), Vec3.ZERO, relativeTarget);
    }

    // ── Pyramid renderer ────────────────────────────────────────────────

    private void renderPyramid(VertexConsumer vc, org.joml.Matrix4f mat,
                                float baseY, float apexY, float r) {
        Vec3 apex = new Vec3(0, apexY, 0);
        Vec3[] base = {
            new Vec3(-r, baseY, -r),
            new Vec3( r, baseY, -r),
            new Vec3( r, baseY,  r),
            new Vec3(-r, baseY,  r),
        };

        // 4 side faces
        for (int i = 0; i < 4; i++) {
            Vec3 a = base[i];
            Vec3 b = base[(i + 1) % 4];
            // Taking consecutive corners, with (i + 1) % 4 wrapping the last corner back to the
            // first, gives the four side triangles that meet at the apex.
            addTriBothSides(vc, mat, apex, a, b);
        }
        // Base cap
        addQuadBothSides(vc, mat, base[0], base[1], base[2], base[3],
                CUBE_R, CUBE_G, CUBE_B, CUBE_A);
    }

    // ── Laser beam renderer ──────────────────────────────────────────────

    private void renderLaser(PoseStack poseStack, VertexConsumer vc, Vec3 from, Vec3 to) {
        org.joml.Matrix4f mat = poseStack.last().pose();

        Vec3 dir = to.subtract(from);
        // If the target is within about 0.001 blocks of the drone, there is no direction to widen
        // the beam along, so nothing is drawn.
        if (dir.lengthSqr() < 1e-6) return;

        // Perpendicular axis for beam width
        Vec3 worldUp = new Vec3(0, 1, 0);
        // Crossing with world up gives a horizontal vector perpendicular to the beam. For example,
        // direction (3, 0.9, 4) gives (-4, 0, 3), which normalizes and scales to (-0.024, 0,
        // 0.018).
        Vec3 right = dir.cross(worldUp);
        // A purely vertical beam is parallel to world up and crosses to zero, so the x axis is
        // used instead.
        if (right.lengthSqr() < 1e-6) right = dir.cross(new Vec3(1, 0, 0));
        right = right.normalize().scale(LASER_HALF_WIDTH);

        // Four corners at tail and head
        Vec3 t1 = from.subtract(right);
        // The tail corners straddle the drone and the head corners straddle the target, forming a
        // flat ribbon 0.06 blocks wide.
        Vec3 t2 = from.add(right);
        Vec3 h1 = to.add(right);
        Vec3 h2 = to.subtract(right);

        // Both sides of the thin beam
        addQuadBothSides(vc, mat, t1, t2, h1, h2,
                LASER_R, LASER_G, LASER_B, LASER_A);
    }

    // ── Vertex helpers ───────────────────────────────────────────────────

    private void addTriBothSides(VertexConsumer vc, org.joml.Matrix4f mat,
                                  Vec3 a, Vec3 b, Vec3 c) {
        // A quad takes four vertices, so the triangle is sent as a, b, c, c with the last corner
        // repeated. It is then sent again as c, b, a, a in reverse winding, so its back face shows
        // too.
        addVertex(vc, mat, a, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, b, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, c, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, c, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, c, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, b, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, a, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
        addVertex(vc, mat, a, CUBE_R, CUBE_G, CUBE_B, CUBE_A);
    }

    private void addQuadBothSides(VertexConsumer vc, org.joml.Matrix4f mat,
                                   Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                   float r, float g, float bv, float al) {
        // The first four vertices form the front face. The same corners in reverse order form the
        // back face, so the face stays visible under back-face culling.
        addVertex(vc, mat, a, r, g, bv, al);
        addVertex(vc, mat, b, r, g, bv, al);
        addVertex(vc, mat, c, r, g, bv, al);
        addVertex(vc, mat, d, r, g, bv, al);
        addVertex(vc, mat, d, r, g, bv, al);
        addVertex(vc, mat, c, r, g, bv, al);
        addVertex(vc, mat, b, r, g, bv, al);
        addVertex(vc, mat, a, r, g, bv, al);
    }

    private void addVertex(VertexConsumer vc, org.joml.Matrix4f mat, Vec3 p,
                            float r, float g, float bv, float al) {
        vc.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, bv, al);
    }
}
