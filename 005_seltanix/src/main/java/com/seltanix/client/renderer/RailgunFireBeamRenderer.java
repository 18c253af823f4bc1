package com.seltanix.client.renderer;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.util.SunPosition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Railgun's firing effects: the charge arcs and sparks around the muzzle, the
 * shot beam toward the Sun, and the particle volley along it. No textures — the beam and arcs
 * are drawn as plain-colour quads.
 */
public final class RailgunFireBeamRenderer
{
    private static final float PARTICLE_TRAIL_MAX_DISTANCE = 80f;

    /** Height of the head pivot above the block origin, in blocks. */
    private static final float HEAD_PIVOT_Y = 1.34375f;

    /** Distance from the pivot to the muzzle along the Sun direction. */
    private static final float MUZZLE_OFFSET = 1.0625f;
    /** Distance from the pivot to the start of the shot beam along the Sun direction. */
    private static final float BEAM_MUZZLE_OFFSET = 0.25f;

    /** Inner and outer radius of the shell that charge arcs and sparks start from. */
    private static final float CHARGE_MIN_RADIUS = 0.5f;
    private static final float CHARGE_MAX_RADIUS = 1.8f;
    /** Charge-arc count at full charge; ramps in from a single arc. */
    private static final int CHARGE_ARC_MAX_COUNT = 4;
    /** Half width of a charge arc at its base. */
    private static final float CHARGE_ARC_HALF_WIDTH = 0.035f;

    private RailgunFireBeamRenderer()
    {
    }

    // ---- entry point ----

    static void render(RailgunBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource)
    {
        Level level = be.getLevel();
        // There is no time or Sun direction without a level, so nothing is drawn.
        if (level == null)
        {
            return;
        }
        long gameTime = level.getGameTime();
        float dayTime = level.getTimeOfDay(partialTick);
        Vector3f sunDir = SunPosition.direction(dayTime);
        Vec3 direction = new Vec3(sunDir.x, sunDir.y, sunDir.z);
        // Muzzle sits MUZZLE_OFFSET along the Sun direction from the head pivot at the block's
        // horizontal centre. With the Sun straight up, that is y = 1.34375 + 1.0625 = 2.40625.
        Vec3 localMuzzle = new Vec3(0.5, HEAD_PIVOT_Y, 0.5).add(direction.scale(MUZZLE_OFFSET));
        Vec3 worldMuzzle = new Vec3(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + HEAD_PIVOT_Y, be.getBlockPos().getZ() + 0.5).add(direction.scale(MUZZLE_OFFSET));

        // Charge arcs + sparks while the charge effect runs; progress ramps 0→1 over its last 10 ticks.
        if (gameTime < be.chargeEffectEndTime)
        {
            // Progress is 0 until the last 10 ticks before chargeEffectEndTime, then rises to 1.
            // Example: 5 ticks left gives 1 - 5/10 = 0.5. Subtracting partialTick keeps the ramp
            // smooth between ticks.
            float progress = 1f - Mth.clamp((be.chargeEffectEndTime - gameTime - partialTick) / 10f, 0f, 1f);
            poseStack.pushPose();
            // Arcs are built in block-local space from localMuzzle, since the pose stack is
            // already positioned at the block. Sparks use worldMuzzle because particles live in
            // world space.
            drawChargeArcs(poseStack, bufferSource.getBuffer(RenderType.lightning()), localMuzzle, level.random, progress);
            poseStack.popPose();
            // Spawn sparks at most once per game tick, not once per frame.
            if (level.isClientSide() && be.lastChargeParticleSpawnTime != gameTime)
            {
                be.lastChargeParticleSpawnTime = gameTime;
                spawnChargeSparks(level, worldMuzzle, progress);
            }
        }

    }
    // ================================================================
    // Shot-beam VFX
    // ================================================================

    /**
     * World-space start of the shot beam: the head pivot above {@code pos}, pushed out along
     * the Sun direction.
     */
    public static Vec3 shotStartWorld(BlockPos pos, Vector3f sunDir)
    {
        return new Vec3(pos.getX() + 0.5, pos.getY() + HEAD_PIVOT_Y, pos.getZ() + 0.5)
                .add(new Vec3(sunDir.x, sunDir.y, sunDir.z).scale(BEAM_MUZZLE_OFFSET));
    }

    /**
     * One shot beam from {@code start} toward {@code sunContact}. {@code grow} is the fraction
     * of the way the beam has extended, {@code alpha} scales its opacity.
     */
    public static void drawShotBeam(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 start, Vec3 sunContact, float grow, float alpha)
    {
        Vec3 beamVec = sunContact.subtract(start);
        Vec3 tip = start.add(beamVec.scale(grow));
        VertexConsumer vc = bufferSource.getBuffer(RenderType.lightning());
        // Bright near-white core plus a dimmer, wider blue halo.
        drawBeamCross(poseStack, vc, start, tip, beamVec, 0.9f, 0.98f, 1.0f, 0.9f * alpha, 0.16f);
        drawBeamCross(poseStack, vc, start, tip, beamVec, 0.55f, 0.85f, 1.0f, 0.35f * alpha, 0.40f);
    }

    /**
     * Particle volley along a shot beam, capped at {@link #PARTICLE_TRAIL_MAX_DISTANCE} from the
     * start. {@code ticksElapsed} is the time since firing and gates the initial muzzle burst.
     */
    public static void spawnShotParticles(Level level, Vec3 start, Vec3 sunContact, float ticksElapsed)
    {
        Vec3 beamVec = sunContact.subtract(start);
        Vec3 beamDir = beamVec.normalize();
        // Particles stop at PARTICLE_TRAIL_MAX_DISTANCE, 80 blocks, even when the Sun contact
        // point is farther. This keeps them near the viewer. A zero-length beam normalises to a
        // zero direction, so every particle lands at start.
        Vec3 worldTip = start.add(beamDir.scale(Math.min(beamVec.length(), PARTICLE_TRAIL_MAX_DISTANCE)));
        spawnParticles(level, start, beamDir, worldTip, ticksElapsed);
    }

    /**
     * Two perpendicular tapered quads along {@code from}→{@code to}, each drawn from both sides
     * so it shows without backface culling. {@code beamDir} sets the orientation of the planes.
     */
    private static void drawBeamCross(PoseStack poseStack, VertexConsumer vc, Vec3 from, Vec3 to, Vec3 beamDir,
                                      float r, float g, float b, float a, float halfWidth)
    {
        // Skips near-invisible quads and degenerate beams shorter than 0.01 blocks. Normalising a
        // zero span would give NaN vertices.
        if (a <= 0.001f || to.distanceToSqr(from) < 1.0e-4)
        {
            return;
        }
        Matrix4f mat = poseStack.last().pose();

        // Two base axes perpendicular to the beam, tapered toward the tip.
        Vec3 right = beamDir.cross(new Vec3(0, 1, 0));
        // If the beam is nearly vertical, the cross product with +Y is near zero. Switching to the
        // X axis keeps a usable perpendicular.
        if (right.lengthSqr() < 1.0e-6)
        {
            right = beamDir.cross(new Vec3(1, 0, 0));
        }
        right = right.normalize();
        // right and up are both perpendicular to the beam and to each other, so the two quads form
        // a cross seen from any side.
        Vec3 up = beamDir.cross(right).normalize();
        // The tip is 35% of the base width. For the 0.16 core, the base half width 0.16 narrows to
        // 0.056.
        float tipWidth = halfWidth * 0.35f;

        for (Vec3 axis : new Vec3[]{right, up})
        {
            Vec3 aL = from.subtract(axis.scale(halfWidth));
            Vec3 aH = from.add(axis.scale(halfWidth));
            Vec3 bH = to.add(axis.scale(tipWidth));
            Vec3 bL = to.subtract(axis.scale(tipWidth));
            addQuadBothSides(vc, mat, aL, aH, bH, bL, r, g, b, a);
        }
    }

    private static void addQuadBothSides(VertexConsumer vc, Matrix4f mat,
                                         Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                         float r, float g, float bl, float alpha)
    {
        // The second four vertices repeat the quad in reverse winding, so one face always points
        // at the camera even with culling on.
        addVertex(vc, mat, a, r, g, bl, alpha);
        addVertex(vc, mat, b, r, g, bl, alpha);
        addVertex(vc, mat, c, r, g, bl, alpha);
        addVertex(vc, mat, d, r, g, bl, alpha);
        addVertex(vc, mat, d, r, g, bl, alpha);
        addVertex(vc, mat, c, r, g, bl, alpha);
        addVertex(vc, mat, b, r, g, bl, alpha);
        addVertex(vc, mat, a, r, g, bl, alpha);
    }

    private static void addVertex(VertexConsumer vc, Matrix4f mat, Vec3 pos, float r, float g, float b, float a)
    {
        vc.addVertex(mat, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a);
    }

    // ---- particle volley ----

    private static void spawnParticles(Level level, Vec3 muzzle, Vec3 dir, Vec3 tip, float ticksElapsed)
    {
        RandomSource random = level.random;
        // The muzzle burst fires only during the first tick after the shot. The dust and trail
        // motes below spawn on every call.
        if (ticksElapsed < 1f)
        {
            for (int i = 0; i < 18; i++)
            {
                double spread = 0.12;
                level.addParticle(ParticleTypes.END_ROD,
                        muzzle.x + (random.nextDouble() - 0.5) * spread,
                        muzzle.y + (random.nextDouble() - 0.5) * spread,
                        muzzle.z + (random.nextDouble() - 0.5) * spread,
                        dir.x * 0.4, dir.y * 0.4, dir.z * 0.4);
            }
            for (int i = 0; i < 10; i++)
            {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, muzzle.x, muzzle.y, muzzle.z,
                        (random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3);
            }
        }

        Vec3 span = tip.subtract(muzzle);
        // Blue dust motes at random points along the beam.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.55f, 0.85f, 1.0f), 1.4f);
        for (int i = 0; i < 3; i++)
        {
            // Each mote lands at a uniformly random fraction of the span from muzzle to the capped
            // tip.
            Vec3 p = muzzle.add(span.scale(random.nextDouble()));
            level.addParticle(dust, p.x, p.y, p.z, 0, 0, 0);
        }
        Vec3 trailPoint = muzzle.add(span.scale(random.nextDouble()));
        level.addParticle(ParticleTypes.END_ROD, trailPoint.x, trailPoint.y, trailPoint.z, 0, 0, 0);
    }

    // ---- charge arcs (windup pre-fire) ----

    /**
     * Lightning arcs from random points on the charge shell to the muzzle, more and brighter
     * as {@code progress} rises.
     */
    private static void drawChargeArcs(PoseStack poseStack, VertexConsumer vc, Vec3 localMuzzle, RandomSource random, float progress)
    {
        // Arc count goes from 1 at progress 0 to CHARGE_ARC_MAX_COUNT at 1. At progress 0.5 it is
        // 1 + round(1.5) = 3.
        int count = 1 + Math.round(progress * (CHARGE_ARC_MAX_COUNT - 1));
        float alpha = 0.45f + progress * 0.5f;
        for (int i = 0; i < count; i++)
        {
            Vec3 from = shellPoint(localMuzzle, random);
            // This is the full vector from the shell point to the muzzle. It is halved below to
            // find the true midpoint.
            Vec3 toMuzzle = localMuzzle.subtract(from);
            Vec3 dir = toMuzzle.normalize();
            // One jag: a per-arc displaced mid-point turns the straight cross-quad into a zigzag.
            Vec3 jag = from.add(toMuzzle.scale(0.5)).add(
                    (random.nextDouble() - 0.5) * 0.12,
                    (random.nextDouble() - 0.5) * 0.12,
                    (random.nextDouble() - 0.5) * 0.12);
            // Both halves use the straight from-to-muzzle direction for their quad planes, not
            // their own segment directions.
            drawBeamCross(poseStack, vc, from, jag, dir, 0.75f, 0.92f, 1.0f, alpha, CHARGE_ARC_HALF_WIDTH);
            drawBeamCross(poseStack, vc, jag, localMuzzle, dir, 0.75f, 0.92f, 1.0f, alpha, CHARGE_ARC_HALF_WIDTH);
        }
    }

    /** Sparks flying from the shell toward the muzzle; more and faster as the charge grows. */
    private static void spawnChargeSparks(Level level, Vec3 worldMuzzle, float progress)
    {
        RandomSource random = level.random;
        // Spawns 1 spark at progress 0 and 4 at full charge. Speed rises from 0.08 to 0.20.
        int count = 1 + Math.round(progress * 3f);
        for (int i = 0; i < count; i++)
        {
            Vec3 spawnPos = shellPoint(worldMuzzle, random);
            Vec3 towardMuzzle = worldMuzzle.subtract(spawnPos).normalize();
            double speed = 0.08 + progress * 0.12;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, spawnPos.x, spawnPos.y, spawnPos.z,
                    towardMuzzle.x * speed, towardMuzzle.y * speed, towardMuzzle.z * speed);
        }
    }

    /** Random point in the charge shell around {@code center}, uniform in direction. */
    private static Vec3 shellPoint(Vec3 center, RandomSource random)
    {
        double theta = random.nextDouble() * Math.PI * 2.0;
        // Taking acos of a uniform value in [-1, 1] spreads directions evenly over the sphere. A
        // uniform phi would bunch points at the poles.
        double phi = Math.acos(2.0 * random.nextDouble() - 1.0);
        // The radius is uniform in [0.5, 1.8], not volume-weighted, so points lean toward the
        // inner shell.
        double radius = CHARGE_MIN_RADIUS + random.nextDouble() * (CHARGE_MAX_RADIUS - CHARGE_MIN_RADIUS);
        return center.add(
                radius * Math.sin(phi) * Math.cos(theta),
                radius * Math.cos(phi),
                radius * Math.sin(phi) * Math.sin(theta));
    }
}
