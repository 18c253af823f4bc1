package com.seltanix.client;

import com.seltanix.config.DysonConfig;
import com.seltanix.data.CubeGrid;
import com.seltanix.data.SailMoveTask;
import com.seltanix.data.SpherePixel;
import com.seltanix.util.SunPosition;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Dyson sphere at the sun position: a textured sun cube with the sail swarm, completed
 * Dyson cells and in-flight moves drawn as overlays on its six faces.
 */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT)
public final class DysonSphereRenderer {

    private DysonSphereRenderer() {}

    /** Outward scale of the cell overlays relative to the sun cube. */
    private static final float OVERLAY_SCALE = 1.08f;

    /** Sun cube faces whose sunward dot is at or below minus this value are drawn. */
    private static final float SUN_FACE_DOT = 0.1f;

    /** Below this sun elevation nothing is drawn. */
    private static final float MIN_SUN_ELEVATION = -0.15f;

    /** Per-visual-state local→world rotation of the cube. */
    private static final Quaternionf[] DAY_ROTATION = buildDayRotations();

    private static Quaternionf[] buildDayRotations() {
        Quaternionf[] out = new Quaternionf[6];
        for (int k = 0; k < out.length; k++) out[k] = new Quaternionf();
        return out;
    }

    private static final ResourceLocation SUN_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("seltanix", "textures/gui/sun.png");

    /** 4×4 Dyson tile texture: 16 tiles selected by the neighbour mask (see {@link #DYSON_MAP}). */
    private static final ResourceLocation DYSON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("seltanix", "textures/gui/dyson.png");

    /** Swarm cell texture, drawn in one of four rotations per cell. */
    private static final ResourceLocation SAIL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("seltanix", "textures/gui/swarm.png");

    /** Neighbour bits of the Dyson tile mask. */
    private static final int DIR_SOUTH = 1, DIR_WEST = 2, DIR_EAST = 4, DIR_NORTH = 8;

    /** 4×4 Dyson tile map: tile coord [v][u] holds the neighbour mask drawn by that tile. */
    private static final int[][] DYSON_MAP = {
            {5, 0x1, 0x3, 0x0},
            {0x4, 0xF, 0x2, 0x9},
            {0xC, 0x8, 0xA, 0x6},
            {0xE, 0xD, 0xB, 0x7},
    };
    /** neighbour-mask → linear tile index ({@code v * 4 + u}). */
    private static final int[] MASK_TO_TILE = new int[DYSON_MAP.length * DYSON_MAP[0].length];
    static {
        // Each of the 16 masks 0x0..0xF appears exactly once in DYSON_MAP, so this inverts the map
        // with no gaps or collisions. For example, mask 0 sits at v=0, u=3 and maps to tile 3.
        for (int v = 0; v < DYSON_MAP.length; v++)
            for (int u = 0; u < DYSON_MAP[v].length; u++) MASK_TO_TILE[DYSON_MAP[v][u]] = v * DYSON_MAP[v].length + u;
    }

    /** Cube-local face frames: point = origin + u·fu + v·fv for u, v in [0,1]. */
    private static final Vector3f[] FACE_ORIGIN = {
            new Vector3f(-1, 1, 1), new Vector3f(1, 1, -1), new Vector3f(1, 1, 1),
            new Vector3f(-1, 1, -1), new Vector3f(-1, 1, -1), new Vector3f(-1, -1, 1)
    };
    private static final Vector3f[] FACE_U = {
            new Vector3f(2, 0, 0), new Vector3f(-2, 0, 0), new Vector3f(0, 0, -2),
            new Vector3f(0, 0, 2), new Vector3f(2, 0, 0), new Vector3f(2, 0, 0)
    };
    private static final Vector3f[] FACE_V = {
            new Vector3f(0, -2, 0), new Vector3f(0, -2, 0), new Vector3f(0, -2, 0),
            new Vector3f(0, -2, 0), new Vector3f(0, 0, 2), new Vector3f(0, 0, -2)
    };
    /** Outward face normal in cube-local space. */
    private static final Vector3f[] FACE_NORMAL = {
            new Vector3f(0, 0, 1), new Vector3f(0, 0, -1), new Vector3f(1, 0, 0),
            new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, -1, 0)
    };

    /** The sun cube faces. */
    private static final RenderType SUN_CUBE =
            RenderType.entityCutoutNoCull(SUN_TEXTURE);

    /** Translucent emissive swarm cells. */
    private static final RenderType SAIL_CELL_FILL =
            RenderType.entityTranslucentEmissive(SAIL_TEXTURE);

    /** Translucent emissive Dyson cells, textured from {@link #DYSON_TEXTURE}. */
    private static final RenderType DYSON_CELL_FILL =
            RenderType.entityTranslucentEmissive(DYSON_TEXTURE);

    /** Vertex-coloured translucent quads for move dots and structure path tints. */
    private static final RenderType SUN_CELL_FILL = RenderType.create(
            "seltanix_dyson_cell_dots",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Draws the sphere right after the sky in dimensions with sky light. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The sphere is drawn once per frame at the AFTER_SKY stage; every other stage returns at
        // once, so no global state is touched there.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // The sphere is part of the sky, so it only exists in dimensions that have one.
        if (level == null || !level.dimensionType().hasSkyLight()) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vector3f sunDirection = SunPosition.direction(level.getTimeOfDay(partialTick));
        // Nothing is drawn once the sun is far enough below the horizon.
        if (sunDirection.y <= MIN_SUN_ELEVATION) return;

        // Fades out with rain.
        float skyFade = 1f - level.getRainLevel(partialTick);
        if (skyFade <= 0.001f) return;

        // Compose the event's model-view matrix onto the global model-view stack.
        PoseStack poseStack = new PoseStack();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // Each push here must be matched by the pop at the end of the method. applyModelViewMatrix
        // is needed after both the push and the pop, because the shader reads the applied copy and
        // not the stack itself.
        modelViewStack.pushMatrix().mul(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();

        // Fog is pushed to infinity for this draw only, then restored for the rest of the frame.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        float[] fogColor = RenderSystem.getShaderFogColor();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // Only fog start and end are changed. Colour and shape are restored anyway, so whatever
        // the draw calls touch is put back for the rest of the frame.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        renderSunCube(poseStack, buffers, sunDirection, skyFade, level.getGameTime() + partialTick, dayIndex(level));

        // Restore exactly what was read.
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        RenderSystem.setShaderFogShape(fogShape);

        // The matrix stacks are global state, so the push above must always be popped.
        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Which visual state plays at this tick; advances with the day count so every client agrees. */
    private static int dayIndex(Level level) {
        // Advances once per 24000 ticks of day time. floorMod keeps the result in 0..5 even when
        // day time is negative, because it indexes the six-entry DAY_ROTATION array. For example,
        // day time 150000 gives day 6 and index 0.
        return (int) Math.floorMod(Math.floorDiv(level.getDayTime(), 24000L), 6L);
    }

    /** Points both shader lights straight up and returns the previous directions for
     *  {@link #unpinSunLights}, or null if the current shader has none. */
    private static Vector3f[] pinSunLights() {
        Vector3f[] previous = null;
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null && shader.LIGHT0_DIRECTION != null && shader.LIGHT1_DIRECTION != null) {
            previous = new Vector3f[]{
                    new Vector3f(shader.LIGHT0_DIRECTION.getFloatBuffer()),
                    new Vector3f(shader.LIGHT1_DIRECTION.getFloatBuffer())
            };
        }
        RenderSystem.setShaderLights(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(0.0F, 1.0F, 0.0F));
        return previous;
    }

    private static void unpinSunLights(Vector3f[] previous) {
        if (previous != null) RenderSystem.setShaderLights(previous[0], previous[1]);
    }

    private static void renderSunCube(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                      Vector3f sunDirection, float sky, float gameTimeT, int dayIndex) {
        poseStack.pushPose();
        // Places the cube 384 units out along the sun direction. It is then scaled by 3.84 and
        // turned by the rotation for the current day index.
        poseStack.translate(
                sunDirection.x * 384.0F,
                sunDirection.y * 384.0F,
                sunDirection.z * 384.0F);
        float sunScale = 3.84F;
        poseStack.scale(sunScale, sunScale, sunScale);
        // The world normals below use the same quaternion as this pose, so the sunward tests match
        // the drawn orientation.
        poseStack.mulPose(DAY_ROTATION[dayIndex]);

        Matrix4f pose = poseStack.last().pose();
        Quaternionf day = DAY_ROTATION[dayIndex];
        Vector3f[] worldNormal = new Vector3f[6];
        for (int face = 0; face < 6; face++) {
            worldNormal[face] = new Vector3f(FACE_NORMAL[face]).rotate(day);
        }

        // (1) Sunward hemisphere overlays.
        for (int face = 0; face < 6; face++) {
            // Pass (1) covers faces whose normal points towards the sun or is perpendicular to it.
            // Both overlay batches are ended before the cube is drawn, so the cube is rendered
            // after these overlays rather than mixed into one batch with them.
            if (worldNormal[face].dot(sunDirection) >= 0f) renderCellLayers(buffers, pose, face, sky);
        }
        buffers.endBatch(SAIL_CELL_FILL);
        buffers.endBatch(DYSON_CELL_FILL);

        // (2) Sun cube faces turned away from the sun, lit from straight above.
        Vector3f[] previousSunLights = pinSunLights();
        for (int face = 0; face < 6; face++) {
            // A face is drawn only when it points at least SUN_FACE_DOT away from the sun. Faces
            // whose dot lies in (-0.1, 0) get back-hemisphere overlays in pass (3) but no cube
            // face.
            if (worldNormal[face].dot(sunDirection) <= -SUN_FACE_DOT) {
                emitFace(buffers.getBuffer(SUN_CUBE), pose, face, sky);
            }
        }
        buffers.endBatch(SUN_CUBE);
        unpinSunLights(previousSunLights);

        // (3) Back hemisphere overlays, drawn over the cube.
        for (int face = 0; face < 6; face++) {
            // Pass (3) runs after the cube batch has ended, so these overlays are drawn over the
            // cube faces. The final endBatch flushes them together with the dots and path tints.
            if (worldNormal[face].dot(sunDirection) < 0f) renderCellLayers(buffers, pose, face, sky);
        }

        emitMoveDots(buffers.getBuffer(SUN_CELL_FILL), pose, gameTimeT, sky);
        emitStructureMove(buffers, pose, gameTimeT, sky);
        buffers.endBatch();
        poseStack.popPose();
    }

    /** Radius of a move dot at the cell surface and at its orbit, in unit-cube space. */
    private static final float MOVE_DOT_R0 = 1.02f;
    private static final float MOVE_DOT_ORBIT = 1.55f;
    /** Fractions of the move that end the lift to the orbit and begin the drop to the target. */
    private static final float MOVE_OUT_FRACTION = 0.20f;
    private static final float MOVE_IN_FRACTION = 0.80f;

    /** Position of a move dot at progress t: rises from the source, travels across the sphere at
     *  orbit radius, then drops onto the destination. */
    private static Vector3f moveDotPosition(Vector3f src, Vector3f dst, float t) {
        Vector3f a = new Vector3f(src).normalize();
        Vector3f b = new Vector3f(dst).normalize();
        // The three phases split progress t in [0,1]: lift for the first 20%, cruise for the
        // middle 60%, drop for the last 20%. For example, t=0.5 gives a cruise k of 0.5.
        if (t < MOVE_OUT_FRACTION) {
            // Lift: source surface → orbit along the source direction.
            float k = t / MOVE_OUT_FRACTION;
            return new Vector3f(a).mul(Mth.lerp(k, MOVE_DOT_R0, MOVE_DOT_ORBIT));
        }
        if (t < MOVE_IN_FRACTION) {
            // Cruise: direction pivots src→dst at orbit radius.
            float k = (t - MOVE_OUT_FRACTION) / (MOVE_IN_FRACTION - MOVE_OUT_FRACTION);
            return slerpDir(a, b, k).mul(MOVE_DOT_ORBIT);
        }
        // Drop: orbit → destination surface.
        float k = (t - MOVE_IN_FRACTION) / (1f - MOVE_IN_FRACTION);
        return new Vector3f(b).mul(Mth.lerp(k, MOVE_DOT_ORBIT, MOVE_DOT_R0));
    }

    /** Spherical interpolation of two unit vectors. */
    private static Vector3f slerpDir(Vector3f a, Vector3f b, float t) {
        float dot = Mth.clamp(a.dot(b), -1f, 1f);
        float omega = (float) Math.acos(dot);
        // When the vectors nearly coincide, the division by sin(omega) below would blow up, so a
        // is returned instead.
        if (omega < 1e-4f) return new Vector3f(a);
        if (omega > Math.PI - 1e-4f) {
            // Anti-parallel: rotate about an axis perpendicular to a.
            Vector3f axis = new Vector3f(a).cross(Math.abs(a.x) < 0.9f
                            ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0))
                    .normalize();
            return new Quaternionf().rotationAxis((float) (Math.PI * t), axis).transform(new Vector3f(a));
        }
        float so = (float) Math.sin(omega);
        float wa = (float) Math.sin((1f - t) * omega) / so;
        float wb = (float) Math.sin(t * omega) / so;
        return new Vector3f(a).mul(wa).add(new Vector3f(b).mul(wb));
    }

    /** Half-size of a dot quad (unit space), the halo scale, and the halo alpha factor. */
    private static final float DOT_HALF = 0.012f;
    private static final float DOT_HALO = 1.65f;
    private static final float DOT_HALO_ALPHA = 0.16f;

    /** Draws the flying dots of each non-structure move, each as a core quad plus a faint halo. */
    private static void emitMoveDots(VertexConsumer consumer, Matrix4f pose, float gameTimeT, float sky) {
        // Cheap early exit once the sky fade leaves nothing visible.
        if (sky <= 0.001f) return;
        int wide = DysonSphereClientCache.gridSize();
        float sunScale = 5.0F * DysonSphereClientCache.sunSizeMultiplier();
        float half = DOT_HALF * sunScale;
        for (SailMoveTask m : DysonSphereClientCache.moves()) {
            // Moves with no dots or a non-positive duration are skipped, which also keeps the
            // divisions by durationTicks off zero.
            if (m.dotCount <= 0 || m.durationTicks <= 0) continue;
            if (m.structure) continue; // drawn by emitStructureMove
            Vector3f p0 = pixelCenter(m.srcFace, m.srcPixel, wide);
            Vector3f p1 = pixelCenter(m.dstFace, m.dstPixel, wide);
            int rgb = DysonSphereClientCache.colorOf(m.owner) & 0xFFFFFF;
            float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
            float a = sky * 0.90f;
            int stagger = SailMoveTask.staggerTicks(m.durationTicks);
            for (int i = 0; i < m.dotCount; i++) {
                float dotStart = SailMoveTask.launchTick(m.waveStartTick, i, m.durationTicks);
                float life = (gameTimeT - dotStart) / m.durationTicks;
                // Before launch, progress clamps to 0 and the dot sits at the source surface.
                // After landing, it clamps to 1 and fades out.
                float p = Mth.clamp(life, 0f, 1f);
                float fade = 1f;
                if (life > 1f) {
                    // Landed: fade out after arrival.
                    fade = Mth.clamp(1f - (life - 1f) / Math.max(1f, stagger * 0.6f), 0f, 1f);
                    if (fade <= 0.001f) continue;
                }
                Vector3f dot = moveDotPosition(p0, p1, p);
                Vector3f dir = new Vector3f(dot).normalize();
                Vector3f up = Math.abs(dir.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
                Vector3f cross = new Vector3f(dir).cross(up).normalize();
                // Per-dot sideways offset so the dots do not overlap.
                float jitter = (hash01(i) - 0.5f) * 0.24f;
                dot.add(new Vector3f(cross).mul(jitter * dot.length()));
                // Dot positions are in unit-cube space; this scales them to the same size the face
                // quads use.
                dot.mul(sunScale);
                emitDotQuad(consumer, pose, dot, half, cr, cg, cb, a * fade);
                // Halo: larger and fainter.
                emitDotQuad(consumer, pose, dot, half * DOT_HALO, cr, cg, cb, a * DOT_HALO_ALPHA * fade);
            }
        }
    }

    /**
     * Draws structure moves: a faint tint over every cell of the path and a Dyson cell quad sliding
     * from cell to cell along it.
     */
    private static void emitStructureMove(MultiBufferSource.BufferSource buffers, Matrix4f pose,
            float gameTimeT, float sky) {
        if (sky <= 0.001f) return;
        int wide = DysonSphereClientCache.gridSize();
        for (SailMoveTask m : DysonSphereClientCache.moves()) {
            if (!m.structure || m.durationTicks <= 0) continue;
            float life = (gameTimeT - m.waveStartTick) / m.durationTicks;
            float p = Mth.clamp(life, 0f, 1f);
            // A structure move shows only while strictly in progress.
            if (p <= 0f || p >= 1f) continue; // not started or already finished
            int[] path = CubeGrid.of(wide).path(m.srcFace, m.srcPixel, m.dstFace, m.dstPixel,
                    DysonSphereClientCache::isEmpty);
            // A path needs at least two cells to make one hop. A null or shorter path draws
            // nothing.
            if (path == null || path.length < 2) continue;
            int hops = path.length - 1;
            float scaled = p * hops;
            // The clamp keeps seg+1 inside the path. For example, 3 hops at p=0.5 give scaled 1.5,
            // seg 1 and sp 0.5.
            int seg = Mth.clamp((int) scaled, 0, hops - 1);
            float sp = scaled - seg; // [0,1) within this hop
            Vector3f[] lo = cellQuadUnit(wide, path[seg]);
            Vector3f[] hi = cellQuadUnit(wide, path[seg + 1]);
            Vector3f[] pos = movingCellQuad(lo, hi, sp);
            int rgb = DysonSphereClientCache.colorOf(m.owner) & 0xFFFFFF;
            float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
            // Faint owner tint over every cell of the path.
            int area = wide * wide;
            float inv = 1f / wide;
            VertexConsumer tint = buffers.getBuffer(SUN_CELL_FILL);
            for (int cell : path) {
                // A cube-wide cell id packs face, row and column as face·wide² + row·wide + col.
                int f = cell / area, rem = cell % area, col = rem % wide, row = rem / wide;
                emitFlatFaceQuad(tint, pose, f, col * inv, row * inv, (col + 1) * inv, (row + 1) * inv,
                        DysonSphereRenderer.OVERLAY_SCALE, r, g, b, sky * 0.05f);
            }
            // The moving cell itself.
            float[] uv = new float[4];
            // Mask 0 selects the tile of a cell with no neighbours.
            dysonTileUv(0, uv); // tile for a cell without neighbours
            emitTexturedCornerQuad(buffers.getBuffer(DYSON_CELL_FILL), pose, pos,
                    uv[0], uv[1], uv[2], uv[3], r, g, b, sky);
        }
    }

    /** Deterministic 0..1 hash of an integer. */
    private static float hash01(int i) {
        // The multiplication may overflow and wrap, which is well defined for Java int. Bits 8..23
        // give a value in [0,1].
        int x = i * 1103515245 + 12345;
        return ((x >> 8) & 0xFFFF) / 65535f;
    }

    /** Corners of a cell quad in unit-cube space, in the order
     *  (0,0)→(1,0)→(1,1)→(0,1), same layout as {@link #emitTexturedCellQuad}. */
    private static Vector3f[] cellQuadUnit(int wide, int cell) {
        // Uses the same cell id packing as emitStructureMove, and the same corner order as
        // emitTexturedCellQuad, so movingCellQuad pairs matching corners.
        int area = wide * wide, n = cell / area, rem = cell % area, col = rem % wide, row = rem / wide;
        float inv = 1f / wide;
        float u0 = col * inv, v0 = row * inv, u1 = u0 + inv, v1 = v0 + inv;
        return new Vector3f[]{
                cornerOnFaceUnit(n, u0, v0), cornerOnFaceUnit(n, u1, v0),
                cornerOnFaceUnit(n, u1, v1), cornerOnFaceUnit(n, u0, v1)
        };
    }

    private static Vector3f cornerOnFaceUnit(int face, float u, float v) {
        Vector3f origin = FACE_ORIGIN[face], fu = FACE_U[face], fv = FACE_V[face];
        return new Vector3f(
                origin.x + fu.x * u + fv.x * v,
                origin.y + fu.y * u + fv.y * v,
                origin.z + fu.z * u + fv.z * v);
    }

    /** Linearly interpolates each corner of a cell quad between two resting quads. */
    private static Vector3f[] movingCellQuad(Vector3f[] lo, Vector3f[] hi, float t) {
        Vector3f[] out = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            out[i] = new Vector3f(Mth.lerp(t, lo[i].x, hi[i].x), Mth.lerp(t, lo[i].y, hi[i].y), Mth.lerp(t, lo[i].z, hi[i].z));
        }
        return out;
    }

    /** Textured quad through four given unit-space corners, scaled to overlay size. */
    private static void emitTexturedCornerQuad(VertexConsumer consumer, Matrix4f pose, Vector3f[] c,
            float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        // Same scale as the face overlays (5 × sun size × OVERLAY_SCALE), so a sliding cell lines
        // up with resting cells.
        float s = 5.0F * DysonSphereClientCache.sunSizeMultiplier() * DysonSphereRenderer.OVERLAY_SCALE;
        emitCornerVertex(consumer, pose, c[0], u0, v0, s, r, g, b, a);
        emitCornerVertex(consumer, pose, c[1], u1, v0, s, r, g, b, a);
        emitCornerVertex(consumer, pose, c[2], u1, v1, s, r, g, b, a);
        emitCornerVertex(consumer, pose, c[3], u0, v1, s, r, g, b, a);
    }

    private static void emitCornerVertex(VertexConsumer consumer, Matrix4f pose, Vector3f corner,
            float u, float v, float s, float r, float g, float b, float a) {
        float x = corner.x * s, y = corner.y * s, z = corner.z * s;
        // Full-bright lightmap coords and a fixed upward normal match the pinned lights, so
        // shading does not vary across the sphere.
        consumer.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setUv1(0, 10).setUv2(240, 240).setNormal(0f, 1f, 0f);
    }

    /** A small quad tangent to the sphere around {@code center} — one dot or halo. */
    private static void emitDotQuad(VertexConsumer consumer, Matrix4f pose, Vector3f center, float half,
            float r, float g, float b, float a) {
        Vector3f radial = new Vector3f(center).normalize();
        Vector3f up = Math.abs(radial.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f right = new Vector3f(radial).cross(up).normalize();
        // The right and tangent vectors span the plane perpendicular to the radius, so the quad
        // faces outward. The helper axis switches near the poles to avoid a zero cross product.
        Vector3f tangent = new Vector3f(right).cross(radial).normalize();
        float rx = right.x * half, ry = right.y * half, rz = right.z * half;
        float tx = tangent.x * half, ty = tangent.y * half, tz = tangent.z * half;
        float cx = center.x, cy = center.y, cz = center.z;
        consumer.addVertex(pose, cx + rx + tx, cy + ry + ty, cz + rz + tz).setColor(r, g, b, a);
        consumer.addVertex(pose, cx - rx + tx, cy - ry + ty, cz - rz + tz).setColor(r, g, b, a);
        consumer.addVertex(pose, cx - rx - tx, cy - ry - ty, cz - rz - tz).setColor(r, g, b, a);
        consumer.addVertex(pose, cx + rx - tx, cy + ry - ty, cz + rz - tz).setColor(r, g, b, a);
    }

    /** Centre of a pixel on its cube face, in unit-cube space. */
    private static Vector3f pixelCenter(int face, int pixelId, int wide) {
        int col = pixelId % wide, row = pixelId / wide;
        // The +0.5 offset puts the point at the middle of the cell. For example, with wide=4,
        // column 1 gives u=0.375.
        float u = (col + 0.5f) / wide, v = (row + 0.5f) / wide;
        Vector3f origin = FACE_ORIGIN[face], fu = FACE_U[face], fv = FACE_V[face];
        return new Vector3f(
                origin.x + fu.x * u + fv.x * v,
                origin.y + fu.y * u + fv.y * v,
                origin.z + fu.z * u + fv.z * v);
    }

    /** One whole sun cube face with the full texture. */
    private static void emitFace(VertexConsumer consumer, Matrix4f pose, int face, float sky) {
        emitTexturedQuad(consumer, pose, face, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 1f, sky);
    }

    private static void emitTexturedQuad(VertexConsumer consumer, Matrix4f pose, int face,
                                         float u0, float v0, float u1, float v1,
                                         float scale, float r, float g, float b, float a) {
        // (u0,v0) → (u1,v0) → (u1,v1) → (u0,v1).
        emitTexturedVertex(consumer, pose, face, u0, v0, scale, u0, v0, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u1, v0, scale, u1, v0, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u1, v1, scale, u1, v1, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u0, v1, scale, u0, v1, r, g, b, a);
    }

    /** A textured cell quad with the texture rectangle (tu0,tv0)–(tu1,tv1), unrotated. */
    private static void emitTexturedCellQuad(VertexConsumer consumer, Matrix4f pose, int face,
                                             float u0, float v0, float u1, float v1, float scale,
                                             float tu0, float tv0, float tu1, float tv1,
                                             float r, float g, float b, float a) {
        emitTexturedCellQuadRot(consumer, pose, face, u0, v0, u1, v1, scale,
                tu0, tv0, tu1, tv0, tu1, tv1, tu0, tv1, r, g, b, a);
    }

    /** As {@link #emitTexturedCellQuad} but with explicit per-corner UVs, corners starting at
     *  (u0,v0), e.g. (u0,v1),(u0,v0),(u1,v0),(u1,v1) for a 90° rotation. */
    private static void emitTexturedCellQuadRot(VertexConsumer consumer, Matrix4f pose, int face,
                                             float u0, float v0, float u1, float v1, float scale,
                                             float a0u, float a0v, float a1u, float a1v,
                                             float a2u, float a2v, float a3u, float a3v,
                                             float r, float g, float b, float a) {
        // (u0,v0) → (u1,v0) → (u1,v1) → (u0,v1).
        emitTexturedVertex(consumer, pose, face, u0, v0, scale, a0u, a0v, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u1, v0, scale, a1u, a1v, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u1, v1, scale, a2u, a2v, r, g, b, a);
        emitTexturedVertex(consumer, pose, face, u0, v1, scale, a3u, a3v, r, g, b, a);
    }

    private static void emitTexturedVertex(VertexConsumer consumer, Matrix4f pose, int face,
                                           float u, float v, float scale,
                                           float tu, float tv, float r, float g, float b, float a) {
        Vector3f origin = FACE_ORIGIN[face];
        Vector3f fu = FACE_U[face];
        Vector3f fv = FACE_V[face];
        // The shape is a 2-unit cube scaled by 5 × sun size and the given scale; OVERLAY_SCALE
        // 1.08 lifts overlays just off the cube.
        float base = 5.0F * DysonSphereClientCache.sunSizeMultiplier() * scale;
        float x = (origin.x + fu.x * u + fv.x * v) * base;
        float y = (origin.y + fu.y * u + fv.y * v) * base;
        float z = (origin.z + fu.z * u + fv.z * v) * base;
        consumer.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(tu, tv)
                .setUv1(0, 10).setUv2(240, 240).setNormal(0f, 1f, 0f);
    }

    /** Vertex-coloured quad on a face, for the structure path tint. */
    private static void emitFlatFaceQuad(VertexConsumer consumer, Matrix4f pose, int face,
                                         float u0, float v0, float u1, float v1, float scale,
                                         float r, float g, float b, float a) {
        emitFaceVertex(consumer, pose, face, u0, v0, scale, r, g, b, a);
        emitFaceVertex(consumer, pose, face, u1, v0, scale, r, g, b, a);
        emitFaceVertex(consumer, pose, face, u1, v1, scale, r, g, b, a);
        emitFaceVertex(consumer, pose, face, u0, v1, scale, r, g, b, a);
    }

    private static void emitFaceVertex(VertexConsumer consumer, Matrix4f pose, int face,
                                       float u, float v, float scale, float r, float g, float b, float a) {
        Vector3f origin = FACE_ORIGIN[face];
        Vector3f fu = FACE_U[face];
        Vector3f fv = FACE_V[face];
        float base = 5.0F * DysonSphereClientCache.sunSizeMultiplier() * scale;
        float x = (origin.x + fu.x * u + fv.x * v) * base;
        float y = (origin.y + fu.y * u + fv.y * v) * base;
        float z = (origin.z + fu.z * u + fv.z * v) * base;
        consumer.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    /** Sail progress rounded up to quarters; 0 stays 0. */
    public static float sailQuantum(float p) {
        if (p <= 0f) return 0f;
        // The epsilon stops an exact quarter from rounding up one step. For example, 0.25 stays
        // 0.25, and 0.3 becomes 0.5.
        float q = (int) Math.ceil(p * 4f - 1e-6f) / 4f;
        return Math.min(1f, q);
    }

    /** Frame progress rounded up to quarters, like {@link #sailQuantum}. */
    public static float frameQuantum(float f) {
        if (f <= 0f) return 0f;
        return Math.min(1f, (int) Math.ceil(f * 4f - 1e-6f) / 4f);
    }

    /**
     * Paints one face's cell overlays, tinted by each owner's colour. Complete cells are drawn as
     * Dyson tiles; otherwise the swarm texture is drawn by sail progress with the Dyson tile
     * fading in by frame progress. {@code sky} is the overall fade.
     */
    private static void renderCellLayers(MultiBufferSource.BufferSource buffers, Matrix4f pose,
                                         int face, float sky) {
        int gridW = DysonSphereClientCache.gridSize();
        float cellSize = 1f / gridW;
        int maxSails = DysonConfig.sailsPerPixel();
        int maxFrames = DysonConfig.framesPerPixel();
        float[] tile = new float[4];
        for (int row = 0; row < gridW; row++) {
            for (int col = 0; col < gridW; col++) {
                SpherePixel pixel = DysonSphereClientCache.pixel(face, row * gridW + col);
                // Cells without sails or without an owner are not drawn. Cells that a structure
                // move is leaving are skipped, because the sliding quad draws them instead.
                if (pixel.sailCount <= 0 || pixel.owner == null) continue;
                if (DysonSphereClientCache.isBeingStructureMovedFrom(face, row * gridW + col)) continue;
                int rgb = DysonSphereClientCache.colorOf(pixel.owner) & 0xFFFFFF;
                float r = ((rgb >> 16) & 0xFF) / 255f;
                float g = ((rgb >> 8) & 0xFF) / 255f;
                float b = (rgb & 0xFF) / 255f;

                float pCell = Math.min(1f, (float) pixel.sailCount / maxSails);
                // Dividing by at least 1 keeps a configured frame count of zero from dividing by
                // zero.
                float fCell = Math.min(1f, (float) pixel.frameCount / Math.max(1, maxFrames));
                float qs = sailQuantum(pCell);
                float qf = frameQuantum(fCell);
                float u0 = col * cellSize, v0 = row * cellSize;
                float u1 = u0 + cellSize, v1 = v0 + cellSize;

                if (qf >= 1f) {
                    // Complete frame: Dyson tile at full alpha.
                    dysonTileUv(dysonMask(gridW, face, row * gridW + col, pixel.owner, maxSails, maxFrames), tile);
                    VertexConsumer dyson = buffers.getBuffer(DYSON_CELL_FILL);
                    emitTexturedCellQuad(dyson, pose, face, u0, v0, u1, v1,
                            DysonSphereRenderer.OVERLAY_SCALE, tile[0], tile[1], tile[2], tile[3], r, g, b, sky);
                } else {
                    // Swarm layer: alpha grows with sails and shrinks as the frame fills in.
                    VertexConsumer layer = buffers.getBuffer(SAIL_CELL_FILL);
                    // With qs in [0,1], swarm alpha peaks at full sails and falls to zero as the
                    // frame quantum reaches 1.
                    float sailAlpha = 0.2f * (1f - qs);
                    float swarmAlpha = (1f - sailAlpha) * qs * (1f - qf) * sky;
                    // Stable per-cell rotation of the swarm texture.
                    int cellIndex = row * gridW + col;
                    // hash01 × 4 lies in 0..4, so flip is 1..5, and the &3 keeps the index in
                    // 0..3.
                    int flip = (int) (hash01(face * gridW * gridW + cellIndex) * 4f) + 1;
                    float[] t = SAIL_ROT_UV[flip & 3];
                    emitTexturedCellQuadRot(layer, pose, face, u0, v0, u1, v1, DysonSphereRenderer.OVERLAY_SCALE,
                            t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], r, g, b, swarmAlpha);
                    if (qf > 0f) {
                        dysonTileUv(dysonMask(gridW, face, row * gridW + col, pixel.owner, maxSails, maxFrames), tile);
                        VertexConsumer dyson = buffers.getBuffer(DYSON_CELL_FILL);
                        emitTexturedCellQuad(dyson, pose, face, u0, v0, u1, v1,
                                DysonSphereRenderer.OVERLAY_SCALE, tile[0], tile[1], tile[2], tile[3],
                                r, g, b, qf * sky);
                    }
                }
            }
        }
    }

    /** The four 90° rotations of the swarm texture, as per-corner UVs for
     *  {@link #emitTexturedCellQuadRot}. */
    private static final float[][] SAIL_ROT_UV = {
            {0, 0, 1, 0, 1, 1, 0, 1},   // 0°
            {0, 1, 0, 0, 1, 0, 1, 1},   // 90°
            {1, 1, 0, 1, 0, 0, 1, 0},   // 180°
            {1, 0, 1, 1, 0, 1, 0, 0},   // 270°
    };

    /** Writes the UV rectangle (u0, v0, u1, v1) of the Dyson tile for a neighbour mask into {@code out}. */
    public static void dysonTileUv(int mask, float[] out) {
        // The mask is cut to 4 bits to stay inside MASK_TO_TILE. A tile index t sits at column t&3
        // and row t>>2 of the 4×4 sheet. For example, mask 0 gives tile 3 and the rectangle (0.75,
        // 0, 1, 0.25).
        int tile = MASK_TO_TILE[mask & 0xF];
        float u0 = (tile & 3) / 4f, v0 = (tile >> 2) / 4f;
        out[0] = u0;
        out[1] = v0;
        out[2] = u0 + 0.25f;
        out[3] = v0 + 0.25f;
    }

    /** Neighbour mask of complete same-owner cells; neighbours beyond a face edge resolve through
     *  {@link CubeGrid#crossFaceNeighbor}. */
    public static int dysonMask(int wide, int face, int cellId, UUID owner,
                                int maxSails, int maxFrames) {
        int mask = 0;
        int v = cellId / wide, u = cellId % wide;
        // A neighbour bit is set only for a complete cell with the same owner. Cells across a face
        // edge are looked up on the adjacent face.
        if (isCompleteDysonNeighbour(wide, face, v - 1, u, owner, maxSails, maxFrames)) mask |= DIR_NORTH;
        if (isCompleteDysonNeighbour(wide, face, v + 1, u, owner, maxSails, maxFrames)) mask |= DIR_SOUTH;
        if (isCompleteDysonNeighbour(wide, face, v, u - 1, owner, maxSails, maxFrames)) mask |= DIR_WEST;
        if (isCompleteDysonNeighbour(wide, face, v, u + 1, owner, maxSails, maxFrames)) mask |= DIR_EAST;
        return mask;
    }

    private static boolean isCompleteDysonNeighbour(int wide, int face, int v, int u, UUID owner,
                                                    int maxSails, int maxFrames) {
        if (v >= 0 && v < wide && u >= 0 && u < wide) {
            return isCompleteDyson(wide, face, v, u, owner, maxSails, maxFrames);
        }
        // Off the face: look up the neighbouring cell on the adjacent face.
        int cube = DysonSphereRenderer.crossFaceNeighbour(wide, face, v, u);
        // A negative result means the neighbour is not complete, so that side's bit stays clear.
        if (cube < 0) return false;
        int area = wide * wide;
        return isCompleteDyson(wide, cube / area, (cube % area) / wide, (cube % area) % wide,
                owner, maxSails, maxFrames);
    }

    private static boolean isCompleteDyson(int wide, int face, int v, int u, UUID owner,
                                           int maxSails, int maxFrames) {
        if (v < 0 || v >= wide || u < 0 || u >= wide) return false;
        SpherePixel p = DysonSphereClientCache.pixel(face, v * wide + u);
        // A null owner on either side never matches.
        return owner != null && p.owner != null && owner.equals(p.owner) && p.isComplete(maxSails, maxFrames);
    }

    /**
     * Maps an out-of-range row/column just past a face edge to the cube-wide cell id of the
     * neighbouring cell, or -1 if none.
     */
    private static int crossFaceNeighbour(int wide, int face, int vGrid, int uGrid) {
        int n = wide;
        int edgeRow, edgeCol, access;
        // The access codes are 0 for past the top row, 1 for past the bottom, 2 for past the left
        // and 3 for past the right. edgeRow and edgeCol are the row and column of the edge cell that was
        // left.
        if (vGrid == -1) { edgeRow = 0; edgeCol = uGrid; access = 0; }
        else if (vGrid == n) { edgeRow = n - 1; edgeCol = uGrid; access = 1; }
        else if (uGrid == -1) { edgeRow = vGrid; edgeCol = 0; access = 2; }
        else { edgeRow = vGrid; edgeCol = n - 1; access = 3; }
        // Diagonal exits, where both coordinates are out of range, have no single neighbour.
        if (edgeRow < 0 || edgeRow >= n || edgeCol < 0 || edgeCol >= n) return -1; // corner exit, two steps out
        return CubeGrid.of(n).crossFaceNeighbor(face, edgeRow * n + edgeCol, access);
    }
}
