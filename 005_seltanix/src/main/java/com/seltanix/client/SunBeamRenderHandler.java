package com.seltanix.client;

import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.client.renderer.RailgunFireBeamRenderer;
import com.seltanix.util.SunPosition;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Draws the sun-bound beams in the level: railgun shots during
 * {@link RenderLevelStageEvent.Stage#AFTER_SKY} and the beams of charging
 * receivers during {@link RenderLevelStageEvent.Stage#AFTER_ENTITIES}.
 * Nothing is drawn while the sun is below the horizon or in dimensions
 * without sky light.
 */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT)
public final class SunBeamRenderHandler {

    /**
     * Full beam length is reached after this many ticks; opacity also stays at 1 until twice this
     * value (4 ticks).
     */
    private static final float GROW_TICKS = 2.0f;
    /** Length of the fade tail, in ticks — see {@link #renderRailgunShots}. */
    private static final float FADE_TICKS = 6.0f;

    private static final ResourceLocation BEAM_LOCATION =
            ResourceLocation.fromNamespaceAndPath("seltanix", "textures/gui/sunbeam.png");
    /**
     * Packed light with block and sky light both at 15, so beams ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Half-widths in blocks before tierScale; the glow shell is slightly wider so it wraps the
     * core.
     */
    private static final float CORE_RADIUS = 0.20f;
    private static final float GLOW_RADIUS = 0.25f;

    /** Texture V units per block of beam length (the core additionally scales by 2.5). */
    private static final float BEAM_TILE_V_SCALE = 0.5f;

    /** Vanilla beacon-beam render types: opaque core and translucent glow shell. */
    private static final RenderType BEAM_CORE =
            RenderType.beaconBeam(BEAM_LOCATION, false);
    private static final RenderType BEAM_GLOW =
            RenderType.beaconBeam(BEAM_LOCATION, true);

    private SunBeamRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // Dimensions without sky light have no sun to aim at.
        if (level == null || !level.dimensionType().hasSkyLight()) {
            return;
        }
        // The false argument gives the partial tick without the frozen-tick handling, so beams
        // keep animating as the level time does.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float timeOfDay = level.getTimeOfDay(partialTick);
        Vector3f sunDirection = SunPosition.direction(timeOfDay);
        // A y of exactly 0 (sun on the horizon) also counts as set, so beams never point sideways
        // or down.
        if (sunDirection.y <= 0.0f) {
            return; // sun is below the horizon
        }

        PoseStack poseStack = new PoseStack();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // In the sky stage the event's modelview is pushed onto RenderSystem's
        // stack so the shots render in the world's view space.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Push and pop must stay paired: the pop below runs under the same stage check, so an
            // early return between them would leave the global stack one level deep.
            modelViewStack.pushMatrix().mul(event.getModelViewMatrix());
            RenderSystem.applyModelViewMatrix();
        }

        MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // The shared endpoint is camera-relative, so every beam converges on one sun point however
        // far the camera moves.
        Vec3 sunOffset = sunlightContact(sunDirection); // fixed camera-relative destination, shared by every beam

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            renderRailgunShots(level, poseStack, buffers, sunDirection, sunOffset, camera, partialTick);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Drawn after entities and block entities.
            renderReceiverBeams(level, poseStack, buffers, sunOffset, camera, partialTick);
        }

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void renderRailgunShots(Level level, PoseStack poseStack,
                                           MultiBufferSource.BufferSource buffers,
                                           Vector3f sunDirection, Vec3 sunOffset, Vec3 camera,
                                           float partialTick) {
        // Game time, not partial time, decides expiry, so a shot is dropped on the frame its tenth
        // tick begins.
        long gameTime = level.getGameTime();
        // Drop shots past their 10-tick lifetime.
        SunBeamClientState.railgunShots().entrySet().removeIf(e -> gameTime - e.getValue().startTime >= 10L);
        for (Map.Entry<BlockPos, SunBeamClientState.Shot> entry : SunBeamClientState.railgunShots().entrySet()) {
            BlockPos pos = entry.getKey();
            SunBeamClientState.Shot shot = entry.getValue();
            // A shot whose start time is ahead of the client clock yields a negative value; those
            // are skipped but kept until they age out.
            float ticksElapsed = (gameTime - shot.startTime) + partialTick;
            if (ticksElapsed < 0) {
                continue; // shot starts in the future
            }
            float grow = Math.min(1.0f, ticksElapsed / GROW_TICKS);
            // Full opacity up to ticksElapsed 4, then a linear fade over FADE_TICKS, clamped at 0.
            float alpha = ticksElapsed <= GROW_TICKS * 2
                    ? 1.0f
                    : Math.max(0.0f, 1.0f - (ticksElapsed - GROW_TICKS * 2) / FADE_TICKS);
            Vec3 startWorld = RailgunFireBeamRenderer.shotStartWorld(pos, sunDirection);
            RailgunFireBeamRenderer.drawShotBeam(poseStack, buffers,
                    startWorld.subtract(camera), sunOffset, grow, alpha);
            // Particles are spawned once per game tick, not once per frame.
            if (shot.lastParticleTick != gameTime) {
                shot.lastParticleTick = gameTime;
                // The particle target is in world space, the camera position plus the
                // camera-relative sun offset.
                RailgunFireBeamRenderer.spawnShotParticles(level, startWorld, camera.add(sunOffset), ticksElapsed);
            }
        }
    }

    private static void renderReceiverBeams(Level level, PoseStack poseStack,
                                            MultiBufferSource.BufferSource buffers,
                                            Vec3 sunOffset, Vec3 camera, float partialTick) {
        Map<BlockPos, SunBeamClientState.ReceiverBeam> beams =
                SunBeamClientState.receiverBeams();

        // Drop beams that are stale or whose receiver is no longer charging.
        long gameTime = level.getGameTime();
        // Removal goes through the key set, so each check reads the value with beams.get while the
        // entry still exists.
        beams.keySet().removeIf(beamPos -> {
            // Cap for beams that were never refreshed.
            if (gameTime - beams.get(beamPos).lastSeenTick > 12000L) {
                return true;
            }
            BlockEntity blockEntity = level.getBlockEntity(beamPos);
            if (blockEntity instanceof ReceiverBlockEntity receiver) {
                return !receiver.charging;
            }
            // Block entity not present on the client; keep the beam.
            return false;
        });
        if (beams.isEmpty()) {
            return;
        }

        // The pose stack is fresh and unmodified, so this is the identity matrix and vertices stay
        // camera-relative.
        Matrix4f matrix = poseStack.last().pose();
        float t = gameTime + partialTick;

        // Push fog far out so the long beams are not fogged; restored at the end.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(1e6f);
        RenderSystem.setShaderFogEnd(2e6f);

        // Beam length follows the render distance, at least 384 blocks.
        double farBlocks = Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0;
        float reach = (float) Math.max(384.0, farBlocks * 0.95);

        // Texture scroll over a 40-tick cycle.
        float scroll = -(Math.floorMod(gameTime, 40) + partialTick);
        // Only the fractional part matters for tiling; the value is subtracted per frame so the
        // texture scrolls along the beam.
        float scrollFrac = (float) ((scroll * 0.2f) - Math.floor(scroll * 0.1f));
        // Spin around the beam axis: 2.25° per tick over a 40-tick cycle, offset by -45°.
        float rotationDeg = ((Math.floorMod(gameTime, 40) + partialTick) * 2.25f) - 45f;
        float spinCos = (float) Math.cos(rotationDeg * Mth.DEG_TO_RAD);
        float spinSin = (float) Math.sin(rotationDeg * Mth.DEG_TO_RAD);

        for (Map.Entry<BlockPos, SunBeamClientState.ReceiverBeam> entry : beams.entrySet()) {
            BlockPos pos = entry.getKey();
            SunBeamClientState.ReceiverBeam beam = entry.getValue();
            // Beam starts 13.5/16 of a block above the receiver's block position.
            Vector3f base = new Vector3f(
                    (float) (pos.getX() + 0.5 - camera.x),
                    (float) (pos.getY() + 0.84375f - camera.y),
                    (float) (pos.getZ() + 0.5 - camera.z));
            // Top is the vector from base to the sun point scaled to reach, not an absolute
            // position.
            Vector3f top = new Vector3f(
                    (float) (sunOffset.x * (reach / 384f) - base.x),
                    (float) (sunOffset.y * (reach / 384f) - base.y),
                    (float) (sunOffset.z * (reach / 384f) - base.z));
            // A beam starting on the sun point has no direction to normalize, so it is skipped.
            if (top.lengthSquared() < 1e-4f) {
                continue;
            }
            // Color is packed 0xRRGGBB; any alpha byte is ignored.
            float r = ((beam.color >> 16) & 0xFF) / 255f;
            float g = ((beam.color >> 8) & 0xFF) / 255f;
            float b = (beam.color & 0xFF) / 255f;
            // Both core and glow widen by the same factor, so the shell stays proportionally
            // larger.
            float scale = tierScale(beam.transferRatePerTick);

            float shaftLen = top.length();
            float v0 = scrollFrac;
            // Full-opacity core.
            float coreV1 = (shaftLen * 2.5f * BEAM_TILE_V_SCALE) + scrollFrac;
            addBeaconColumn(buffers.getBuffer(BEAM_CORE), matrix, base, top, CORE_RADIUS * scale, r, g, b, 1.0f, v0, coreV1, spinSin, spinCos);
            // Dimmed glow shell.
            addBeaconColumn(buffers.getBuffer(BEAM_GLOW), matrix, base, top, GLOW_RADIUS * scale, r, g, b, 32f / 255f, v0, shaftLen * BEAM_TILE_V_SCALE + scrollFrac, spinSin, spinCos);
        }

        // Both types are flushed before the fog is restored, so the vertices draw with the
        // pushed-out fog.
        buffers.endBatch(BEAM_GLOW);
        buffers.endBatch(BEAM_CORE);

        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    /**
     * Camera-relative point 384 blocks along the sun direction.
     */
    private static Vec3 sunlightContact(Vector3f sunDir) {
        float reach = 384f;
        return new Vec3(sunDir.x * reach, sunDir.y * reach, sunDir.z * reach);
    }

    /** Beam width factor: doubles for every tenfold transfer rate above 1e10 per tick, up to 2^8. */
    private static float tierScale(long transferPerTick) {
        // Rates below 1e10 give factor 1. Example: 5e12 per tick gives 5000 after dividing by 1e9,
        // three divisions to 5, so factor 2^3 = 8. Negative rates floor below zero and also give
        // 1.
        long g = Math.floorDiv(transferPerTick, 1_000_000_000L);
        int exp = 0;
        while (g >= 10 && exp < 8) {
            g /= 10;
            exp++;
        }
        // exp never exceeds 8, so the shift is at most 256.
        return 1L << exp;
    }

    private static Vector3f[] perpendicularFrame(Vector3f axis) {
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f a = new Vector3f(up).cross(axis);
        // When the axis is parallel to up, the cross product vanishes, so the x axis is used
        // instead.
        if (a.lengthSquared() < 1e-6f) {
            a.set(1, 0, 0);
        }
        a.normalize();
        // axis must already be unit length for b to be orthonormal with a.
        Vector3f b = new Vector3f(axis).cross(a).normalize();
        return new Vector3f[]{a, b};
    }

    /**
     * Four-sided square column from {@code base} to {@code base + top},
     * rotated around its axis by the given spin.
     */
    private static void addBeaconColumn(VertexConsumer consumer, Matrix4f matrix,
                                        Vector3f base, Vector3f top, float halfWidth,
                                        float r, float g, float b, float a,
                                        float v0, float v1, float spinSin, float spinCos) {
        Vector3f axis = new Vector3f(top).normalize();
        Vector3f[] frame = perpendicularFrame(axis);
        Vector3f u = frame[0];
        Vector3f v = frame[1];
        // Rotate u/v around `axis` by the caller-computed spinSin/spinCos.
        float ux = u.x * spinCos + v.x * spinSin;
        float uy = u.y * spinCos + v.y * spinSin;
        float uz = u.z * spinCos + v.z * spinSin;
        float vx = -u.x * spinSin + v.x * spinCos;
        float vy = -u.y * spinSin + v.y * spinCos;
        float vz = -u.z * spinSin + v.z * spinCos;
        u = new Vector3f(ux, uy, uz);
        v = new Vector3f(vx, vy, vz);

        // Square footprint around the axis.
        Vector3f c0 = new Vector3f(u).mul(-halfWidth).add(new Vector3f(v).mul(-halfWidth));
        Vector3f c1 = new Vector3f(u).mul(halfWidth).add(new Vector3f(v).mul(-halfWidth));
        Vector3f c2 = new Vector3f(u).mul(halfWidth).add(new Vector3f(v).mul(halfWidth));
        Vector3f c3 = new Vector3f(u).mul(-halfWidth).add(new Vector3f(v).mul(halfWidth));

        // Each face joins consecutive corners around the square, so the four faces close the
        // column.
        addBeaconFace(consumer, matrix, base, top, c0, c1, r, g, b, a, v0, v1);
        addBeaconFace(consumer, matrix, base, top, c1, c2, r, g, b, a, v0, v1);
        addBeaconFace(consumer, matrix, base, top, c2, c3, r, g, b, a, v0, v1);
        addBeaconFace(consumer, matrix, base, top, c3, c0, r, g, b, a, v0, v1);
    }

    private static void addBeaconFace(VertexConsumer consumer, Matrix4f matrix,
                                      Vector3f base, Vector3f top,
                                      Vector3f cornerA, Vector3f cornerB,
                                      float r, float g, float b, float a,
                                      float v0, float v1) {
        // Vertex order is top A, base A, base B, top B; V runs v0 at the top to v1 at the base, so
        // the scroll moves along the shaft.
        consumer.addVertex(matrix, base.x + top.x + cornerA.x, base.y + top.y + cornerA.y, base.z + top.z + cornerA.z)
                .setColor(r, g, b, a).setUv(0.0f, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(0f, 1f, 0f);
        consumer.addVertex(matrix, base.x + cornerA.x, base.y + cornerA.y, base.z + cornerA.z)
                .setColor(r, g, b, a).setUv(0.0f, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(0f, 1f, 0f);
        consumer.addVertex(matrix, base.x + cornerB.x, base.y + cornerB.y, base.z + cornerB.z)
                .setColor(r, g, b, a).setUv(1.0f, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(0f, 1f, 0f);
        consumer.addVertex(matrix, base.x + top.x + cornerB.x, base.y + top.y + cornerB.y, base.z + top.z + cornerB.z)
                .setColor(r, g, b, a).setUv(1.0f, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(0f, 1f, 0f);
    }
}
