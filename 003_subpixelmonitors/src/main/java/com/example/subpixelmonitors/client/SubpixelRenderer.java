package com.example.subpixelmonitors.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.peripheral.monitor.ClientMonitor;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import dan200.computercraft.shared.util.DirectionUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;

import org.joml.Vector3f;

public class SubpixelRenderer {

    // Asymmetric smoothing for the overlay fade, driven by render time rather than game ticks.
    // Both directions ease at the same speed; rises are additionally rate-limited.
    private static final class AlphaState { float alpha; long lastNanos; }
    /**
     * Keyed by monitor origin position, and touched only from the render path.
     */
    private static final Map<BlockPos, AlphaState> SMOOTHED_ALPHA = new HashMap<>();
    private static final float APPROACH_PER_SECOND = 9.0f;  // universal easing speed (both directions)
    private static final float RISE_MAX_PER_SECOND = 1.0f;  // cap on how fast the alpha may rise, per second
    /**
     * Must stay shorter than a frame. Otherwise real frames would be skipped and the fade would
     * stall.
     */
    private static final long SAME_FRAME_NANOS = 1_200_000L;   // ~1.2ms: repeated calls within one frame
    /**
     * Above this gap the stored level is treated as stale, and the fade restarts from zero.
     */
    private static final long CULLED_GAP_NANOS = 250_000_000L; // >250ms render gap => the monitor was not drawn for a while
    private static final int FONT_WIDTH_PX = 6;
    private static final int FONT_HEIGHT_PX = 9;
    public static final String BUILD_TAG = "1.1.0-vertexgrid";

    /** A settings change re-keys the mask: drop the eased level so the new mask eases in from zero, not pops. */
    public static void onSettingChanged() { SMOOTHED_ALPHA.clear(); }

    /**
     * Returns the fade level for one monitor, keyed by its origin. The wall clock is used, so
     * speed does not depend on tick rate. Example at 60 fps, rising from 0 to target 1: the first
     * step moves by min(1, 0.0167*9) = 0.15, but the rise cap allows only 0.0167*1 = 0.0167.
     * Reaching full strength therefore takes about a second. A fall from 1 to 0 is not capped and
     * loses about 15% of the remaining level per frame.
     */
    private static float easedAlpha(BlockPos key, float target) {
        long now = System.nanoTime();
        AlphaState st = SMOOTHED_ALPHA.get(key);

        // A repeated call for the same key within one frame returns the value already computed.
        if (st != null && now - st.lastNanos < SAME_FRAME_NANOS) return st.alpha;

        // Seen recently -> smooth from where it was.
        // Not drawn for a while -> start from zero so it fades in cleanly instead of snapping on at a stale level.
        float prevA = (st != null && now - st.lastNanos < CULLED_GAP_NANOS) ? st.alpha : 0.0f;

        // The step is capped at 50 ms, so a long stall moves at most 0.45 of the way and at most
        // 0.05 upward. A new entry also uses 50 ms, so its first visible value is at most 0.05.
        float dt = (st == null) ? 0.05f : Math.min((now - st.lastNanos) / 1.0E9f, 0.05f);
        float eased = prevA + (target - prevA) * Math.min(1.0f, dt * APPROACH_PER_SECOND);
        if (eased > prevA) eased = Math.min(eased, prevA + dt * RISE_MAX_PER_SECOND); // only the rise is hard-limited
        // Entries that have settled near zero are removed, so the map only holds monitors that are
        // still fading or visible.
        if (target == 0.0f && eased < 0.002f) { SMOOTHED_ALPHA.remove(key); return 0.0f; } // settled off: free entry

        // A fresh state also restarts the same-frame window for the other blocks of this monitor.
        AlphaState next = new AlphaState();
        next.alpha = eased;
        next.lastNanos = now;
        SMOOTHED_ALPHA.put(key, next);
        return eased;
    }

    private static final ResourceLocation TEXTURE_NORMAL = ResourceLocation.fromNamespaceAndPath("subpixelmonitors", "textures/misc/subpixel_mask2.png");
    /**
     * No culling, so the quad winding does not matter. No depth writes, so the stacked mask
     * rectangles do not occlude each other.
     */
    private static final RenderType MASK_RENDER_TYPE = RenderType.create(
            "subpixelmonitors:mask",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            4096,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)
    );
    // Grey level of the basic mask's base field. The SUBPIXEL_* weights scale the tinted colour stripes of the
    // advanced mask.
    private static final float MASK_GREY = 0.498039215f;
    private static final float SUBPIXEL_R = 0.25f;
    private static final float SUBPIXEL_G = 0.4f;
    private static final float SUBPIXEL_B = 1.0f;
    private static final float TEXSCALE = 0.5f;
    // Alpha falloff by the distance of each cell centre from the origin of the pose space:
    // full strength up to RADIUS_FULL, none from RADIUS_ZERO on.
    private static final float RADIUS_FULL = 0.75f;
    private static final float RADIUS_ZERO = 2.75f;

    // Overall opacity cap, clamped to 0..1.
    private static volatile float maxAlpha = 0.1f;
    public static float getMaxAlpha() { return maxAlpha; }
    /**
     * Example: 1.5 is stored as 1, and -0.2 as 0.
     */
    public static void setMaxAlpha(float v) { maxAlpha = Math.max(0f, Math.min(1f, v)); }

    // ---- Per-channel tint -------------------------------------------------------------------
    // Basic and advanced monitors are tinted independently. Values clamp to 0..4.
    private static volatile float[] basicTint = {1f, 1f, 1f};
    private static volatile float[] advancedTint = {1f, 1f, 1f};
    /**
     * Each channel is clamped to 0..4. For example, 5 becomes 4 and -1 becomes 0.
     */
    public static void setBasicTint(float r, float g, float b) { basicTint = new float[]{ clampTint(r), clampTint(g), clampTint(b) }; }
    public static void setAdvancedTint(float r, float g, float b) { advancedTint = new float[]{ clampTint(r), clampTint(g), clampTint(b) }; }
    public static String formatBasicTint() { return formatTint(basicTint); }
    public static String formatAdvancedTint() { return formatTint(advancedTint); }
    private static float clampTint(float v) { return Math.max(0f, Math.min(4f, v)); }
    private static String formatTint(float[] t) { return String.format("%.3f %.3f %.3f", t[0], t[1], t[2]); }

    // ---- Runtime density scaling -------------------------------------------------------------
    // The mask plane is scaled about the screen centre by this factor: 1.0 = current size, 1.5 = 50%
    // larger, 0.5 = half as large. Basic and advanced monitors are scaled independently.
    private static volatile float basicScale = 1.0f;
    private static volatile float advancedScale = 1.0f;
    public static float getBasicScale() { return basicScale; }
    public static float getAdvancedScale() { return advancedScale; }
    /**
     * Floored at 0.01 so the mask can never collapse to zero size.
     */
    public static void setBasicScale(float v) { basicScale = Math.max(0.01f, v); }
    public static void setAdvancedScale(float v) { advancedScale = Math.max(0.01f, v); }
    /** Restore the default scales, tints, metrics and opacity cap. */
    public static void resetDensity() {
        basicScale = 1.0f; advancedScale = 1.0f;
        basicTint = new float[]{1f, 1f, 1f}; advancedTint = new float[]{1f, 1f, 1f};
        fontWidthPx = 6.0f; fontHeightPx = 9.0f; screenBorderPx = 4.0f;
        maxAlpha = 0.1f;
    }

    // ---- Metrics -----------------------------------------------------------------------------
    // Size of one terminal character in pixels, and the mask's border around the screen in the same pixels.
    private static volatile float fontWidthPx = 6.0f;
    private static volatile float fontHeightPx = 9.0f;
    private static volatile float screenBorderPx = 4.0f;
    /**
     * Font sizes are at least 0.5 px and the border at least 0. An input of 0 therefore still
     * gives a non-empty pixel grid.
     */
    public static void setMetrics(float fontWidth, float fontHeight, float borderPx) {
        fontWidthPx = Math.max(0.5f, fontWidth);
        fontHeightPx = Math.max(0.5f, fontHeight);
        screenBorderPx = Math.max(0.0f, borderPx);
    }

    public static String formatMetrics() {
        return String.format("font %.2fx%.2f px per char, border %.2f px per side", fontWidthPx, fontHeightPx, screenBorderPx);
    }

    // Last known terminal size in pixels (cols*font_w x rows*font_h) per origin, reused while the terminal
    // is not available.
    private record ScreenPixels(float widthPx, float heightPx) {}
    private static final Map<BlockPos, ScreenPixels> LAST_SCREEN_PIXELS = new HashMap<>();
    /**
     * Packed light with block and sky light both at 15.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Returns null until the terminal has been seen once for this origin. After that, the last
     * size is reused while the terminal is missing.
     */
    private static ScreenPixels screenPixelDims(ClientMonitor clientMonitor, BlockPos key) {
        Terminal terminal = clientMonitor.getTerminal();
        if (terminal != null) {
            ScreenPixels px = new ScreenPixels(terminal.getWidth() * fontWidthPx, terminal.getHeight() * fontHeightPx);
            LAST_SCREEN_PIXELS.put(key, px);
            return px;
        }
        return LAST_SCREEN_PIXELS.get(key);
    }
    /**
     * Example: 2 blocks gives 32 - 4 = 28 texels, which is 1.75 blocks.
     */
    private static float screenSizeTexels(int blocks) { return (blocks * 16f) - 4f; }
    private static float screenSizeInBlocks(int blocks) { return screenSizeTexels(blocks) / 16f; }

    // Reflect the (private) `advanced` flag once; fall back to basic if it ever fails.
    private static final Field ADVANCED_FIELD = findAdvancedField();
    private static Field findAdvancedField() {
        try {
            Field f = MonitorBlockEntity.class.getDeclaredField("advanced");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
    /**
     * Any failure to read the field gives false, so the basic mask is drawn.
     */
    private static boolean isAdvanced(MonitorBlockEntity tile) {
        if (ADVANCED_FIELD != null) {
            try { return ADVANCED_FIELD.getBoolean(tile); }
            catch (IllegalAccessException ignored) { /* fall through */ }
        }
        return false;
    }

    // Whether a shader mod (Iris/Oculus) is loaded; only reported in the debug readout.
    private static final boolean SHADER_MOD_ACTIVE = detectShaderMod();
    private static boolean detectShaderMod() {
        try {
            ModList mods = ModList.get();
            return mods.isLoaded("iris") || mods.isLoaded("oculus");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Draw the subpixel mask over the screen of the monitor that {@code tile} belongs to. Nothing is drawn
     * until the monitor's origin and terminal size are known, or once the eased alpha has reached zero.
     */
    public static void renderMask(PoseStack poseStack, MultiBufferSource bufferSource,
            MonitorBlockEntity tile, float alpha) {
        ClientMonitor clientMonitor = tile.getOriginClientMonitor();
        if (clientMonitor == null) return;
        MonitorBlockEntity origin = clientMonitor.getOrigin();
        if (origin == null) return;

        BlockPos originPos = origin.getBlockPos();
        ScreenPixels pixels = screenPixelDims(clientMonitor, originPos);
        if (pixels == null) return;

        float targetRaw = Math.max(0f, Math.min(1f, alpha));
        // Keyed by the origin, so all blocks of a monitor share one fade state.
        float eased = easedAlpha(origin.getBlockPos(), targetRaw);
        if (eased <= 0.0f) return;
        alpha = eased;

        boolean advanced = isAdvanced(origin);

        var textured = bufferSource.getBuffer(RenderType.entitySolid(TEXTURE_NORMAL));

        int width = origin.getWidth();
        int height = origin.getHeight();
        float contentInset = 0.15625f; // inset of the screen from the monitor's edge, in blocks

        // The screen is inset on each side by 0.15625 blocks (2.5/16). For example, a 1-wide
        // monitor gives 0.6875. The size never drops below 0.05 blocks.
        float screenWidth = Math.max(0.05f, width - 2.0f * contentInset);
        float screenHeight = Math.max(0.05f, height - 2.0f * contentInset);

        BlockPos tilePos = tile.getBlockPos();

        // Blocks per terminal pixel. This is 0 when the terminal reports no pixels, and then the
        // border adds nothing.
        float pxPerBlockX = (pixels.widthPx() > 0) ? (screenWidth / pixels.widthPx()) : 0f;
        float pxPerBlockY = (pixels.heightPx() > 0) ? (screenHeight / pixels.heightPx()) : 0f;

        // Grow/shrink the mask plane about the screen centre.
        float patternScale = Math.max(0.01f, advanced ? advancedScale : basicScale);
        float baseWidth = screenWidth + 2.0f * screenBorderPx * pxPerBlockX;
        float baseHeight = screenHeight + 2.0f * screenBorderPx * pxPerBlockY;
        // Scaling is applied after the border has been added, so the border grows and shrinks with
        // the pattern.
        float maskWidth = baseWidth * patternScale;
        float maskHeight = baseHeight * patternScale;

        poseStack.pushPose();

        // Move from this tile to the origin block and turn to face the monitor's front.
        poseStack.translate(
            originPos.getX() - tilePos.getX() + 0.5,
            originPos.getY() - tilePos.getY() + 0.5,
            originPos.getZ() - tilePos.getZ() + 0.5
        );
        float yaw = origin.getDirection().toYRot();
        float pitch = DirectionUtil.toPitchAngle(origin.getFront());
        poseStack.mulPose(Axis.YN.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        // Centre of the whole monitor, measured from the centre of the origin block. Example:
        // width 3 gives 1.0. The z value of 0.5 moves out to the front face.
        float centreX = (width - 1) * 0.5f;
        float centreY = (height - 1) * 0.5f;
        poseStack.translate(centreX, centreY, 0.5);

        // Moves to the screen's top-left corner. Quads grow in -y from there, so y points
        // downwards in the drawing calls.
        poseStack.translate(-screenWidth * 0.5, screenHeight * 0.5, 0.0);

        PoseStack.Pose pose = poseStack.last();
        boolean blank = isScreenBlank(clientMonitor);
        float level = alpha;
        if (blank) {
            // A blank screen gets an opaque black backing panel.
            addQuad(textured, pose, screenWidth, screenHeight, 0f, 0f, 0f, 1f, 1f, 0f, 0f, 0f, 1f, FULL_BRIGHT);
        }
        // Fetching the mask buffer ends the textured batch, so it is fetched once the panel is written.
        var colorBuffer = bufferSource.getBuffer(MASK_RENDER_TYPE);
        float[] tint = advanced ? advancedTint : basicTint;
        float tr = tint[0];
        float tg = tint[1];
        float tb = tint[2];
        // The black lines fade in faster than the coloured fields.
        float blackLevel = Math.min(1.0f, level * 8.0f);
        Vector3f s = new Vector3f();
        // The inner push must match the pop before the outer pop, or later renderers get the wrong
        // pose.
        poseStack.pushPose();
        // Centre the scaled mask plane over the screen.
        poseStack.translate((maskWidth - screenWidth) * -0.5f, (maskHeight - screenHeight) * 0.5f, 0.0f);
        PoseStack.Pose maskPose = poseStack.last();
        // Cell count = terminal pixels plus the border on both sides. For example, 39 cols * 6 px
        // + 2*4 = 242 columns. Scale changes cell size, never the count, and there is at least 1
        // cell to avoid dividing by zero.
        int pxX = Math.max(1, Math.round(pixels.widthPx() + 2.0f * screenBorderPx));
        int pxY = Math.max(1, Math.round(pixels.heightPx() + 2.0f * screenBorderPx));
        float pitchX = maskWidth / pxX;
        float pitchY = maskHeight / pxY;
        // Each pixel cell is split into nine equal sub-columns: gap 1, red 2, gap 1, green 2, gap
        // 1, blue 2. The offsets below must keep adding up to 9*colW = pitchX, or neighbouring
        // cells overlap.
        if (advanced) {
            // The row separators are one ninth of the cell height, matching the width of a column
            // gap.
            float colW = pitchX / 9.0f, rowH = pitchY / 9.0f;
            for (int i = 0; i < pxX; i++) {
                float x = i * pitchX;
                addColorRect(colorBuffer, maskPose, x,            0f, x + colW,       maskHeight, 0f, 0f, 0f,                         pixelAlpha(x + colW * 0.5f, maskHeight * 0.5f, maskPose, s, blackLevel)); // gap
                addColorRect(colorBuffer, maskPose, x +  colW,    0f, x + 3 * colW,   maskHeight, tr * SUBPIXEL_R, 0f, 0f,            pixelAlpha(x + 2 * colW, maskHeight * 0.5f, maskPose, s, level));          // red
                addColorRect(colorBuffer, maskPose, x + 3 * colW, 0f, x + 4 * colW,   maskHeight, 0f, 0f, 0f,                         pixelAlpha(x + 3.5f * colW, maskHeight * 0.5f, maskPose, s, blackLevel)); // gap
                addColorRect(colorBuffer, maskPose, x + 4 * colW, 0f, x + 6 * colW,   maskHeight, 0f, tg * SUBPIXEL_G, 0f,            pixelAlpha(x + 5 * colW, maskHeight * 0.5f, maskPose, s, level));          // green
                addColorRect(colorBuffer, maskPose, x + 6 * colW, 0f, x + 7 * colW,   maskHeight, 0f, 0f, 0f,                         pixelAlpha(x + 6.5f * colW, maskHeight * 0.5f, maskPose, s, blackLevel)); // gap
                addColorRect(colorBuffer, maskPose, x + 7 * colW, 0f, x + 9 * colW,   maskHeight, 0f, 0f, tb * SUBPIXEL_B,            pixelAlpha(x + 8 * colW, maskHeight * 0.5f, maskPose, s, level));          // blue
            }
            // One black separator line at the top of every pixel row.
            for (int j = 0; j < pxY; j++) {
                float y = j * pitchY;
                addColorRect(colorBuffer, maskPose, 0f, y, maskWidth, y + rowH, 0f, 0f, 0f, pixelAlpha(maskWidth * 0.5f, y + rowH * 0.5f, maskPose, s, blackLevel));
            }
        } else {
            // The grey base is drawn first because later rectangles blend over it, with no depth
            // writes.
            addColorRect(colorBuffer, maskPose, 0f, 0f, maskWidth, maskHeight, MASK_GREY * tr, MASK_GREY * tg, MASK_GREY * tb, pixelAlpha(maskWidth * 0.5f, maskHeight * 0.5f, maskPose, s, level));
            // Grid mask: one black column and one black row per pixel cell.
            float colW = pitchX / 4.0f, rowH = pitchY / 4.0f;
            for (int i = 0; i < pxX; i++) {
                addColorRect(colorBuffer, maskPose, i * pitchX, 0f, i * pitchX + colW, maskHeight, 0f, 0f, 0f, pixelAlpha(i * pitchX + colW * 0.5f, maskHeight * 0.5f, maskPose, s, blackLevel));
            }
            for (int j = 0; j < pxY; j++) {
                addColorRect(colorBuffer, maskPose, 0f, j * pitchY, maskWidth, j * pitchY + rowH, 0f, 0f, 0f, pixelAlpha(maskWidth * 0.5f, j * pitchY + rowH * 0.5f, maskPose, s, blackLevel));
            }
        }
        poseStack.popPose();

        poseStack.popPose();
    }

    /**
     * Describe the block the player is looking at: monitor size, terminal grid, mask metrics and settings.
     */
    public static String debugLookedAt() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return "Not in a world.";
        // Picks up to 20 blocks away, using the partial tick 1.0 and ignoring fluids.
        HitResult hit = mc.player.pick(20.0, 1.0f, false);
        if (hit == null || hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return "Not looking at a block.";
        }
        BlockEntity be = mc.level.getBlockEntity(blockHit.getBlockPos());
        if (!(be instanceof MonitorBlockEntity tile)) {
            return "Looking at " + blockHit.getBlockPos().toShortString() + " - not a CC:Tweaked monitor.";
        }
        MonitorBlockEntity origin = tile;
        ClientMonitor clientMonitor = tile.getOriginClientMonitor();
        // Reports the origin's data when it is known, and otherwise the block being looked at.
        if (clientMonitor != null && clientMonitor.getOrigin() != null) origin = clientMonitor.getOrigin();
        double inset = 0.15625;
        var sb = new StringBuilder();
        sb.append("Monitor at ").append(origin.getBlockPos().toShortString());
        sb.append(": ").append(origin.getWidth()).append("x").append(origin.getHeight()).append(" blocks");
        sb.append(", advanced: ").append(isAdvanced(origin));
        sb.append(", CC render border+margin: ").append(inset).append(" px per side");
        if (clientMonitor == null) {
            sb.append("\n  NO client monitor data yet."); return sb.toString();
        }
        Terminal terminal = clientMonitor.getTerminal();
        if (terminal == null) {
            sb.append("\n  Terminal not synced yet (null) - look again in a moment."); return sb.toString();
        }
        int cols = terminal.getWidth();
        int rows = terminal.getHeight();
        boolean advanced = isAdvanced(origin);
        float scale = Math.max(0.01f, advanced ? advancedScale : basicScale);
        float widthPx = cols * fontWidthPx;
        float heightPx = rows * fontHeightPx;
        sb.append(String.format("%n  terminal grid : %d cols x %d rows chars", cols, rows));
        sb.append(String.format("%n  pixel grid    : %.2f x %.2f px   (cols*%.2f, rows*%.2f)", widthPx, heightPx, fontWidthPx, fontHeightPx));
        sb.append(String.format("%n  border        : %s px/side -> mask plane %.2f x %.2f px (texel size unchanged)",
                fmtTrim(screenBorderPx), widthPx + 2.0f * screenBorderPx, heightPx + 2.0f * screenBorderPx));
        sb.append(String.format("%n  scale         : %.2fx  (changes pixel SIZE only, never the pixel count)", scale));
        sb.append(String.format("%n  shader pack   : %s  (mask is vertex-coloured: no texture, no lightmap)", SHADER_MOD_ACTIVE));
        sb.append(String.format("%n  screen plane  : %.3f x %.3f blocks  (%.3f x %.3f at scale)",
                origin.getWidth() - 2 * inset, origin.getHeight() - 2 * inset,
                (origin.getWidth() - 2 * inset) * scale, (origin.getHeight() - 2 * inset) * scale));
        sb.append(String.format("%n  metrics       : %s", formatMetrics()));
        return sb.toString();
    }

    /** Trim a whole-number float to an int string for the readout (2.0 -> "2", 2.5 -> "2.5"). */
    private static String fmtTrim(float v) { return (v == Math.floor(v)) ? String.valueOf((int) v) : String.valueOf(v); }

    /** True if nothing is displayed: every terminal line is empty/whitespace, or there is no terminal. */
    private static boolean isScreenBlank(ClientMonitor clientMonitor) {
        Terminal terminal = clientMonitor.getTerminal();
        if (terminal == null) return true;
        int lines = terminal.getHeight();
        for (int y = 0; y < lines; y++) {
            // Any non-whitespace character on any line makes the screen non-blank. A terminal with
            // zero lines counts as blank.
            String line = terminal.getLine(y).toString();
            if (line != null && !line.isBlank()) return false;
        }
        return true;
    }

    private static void addQuad(VertexConsumer buffer, PoseStack.Pose pose,
                                 float width, float height, float z, float u0, float v0,
                                 float u1, float v1, float r, float g, float b, float a, int light) {
        // Corners go in the order top-left, bottom-left, bottom-right, top-right, with the normal
        // facing +z.
        buffer.addVertex(pose, 0.0f, 0.0f, z).setColor(r, g, b, a).setUv(u0, v0).setUv1(0, 0).setLight(light).setNormal(pose, 0.0f, 0.0f, 1.0f);
        buffer.addVertex(pose, 0.0f, -height, z).setColor(r, g, b, a).setUv(u0, v1).setUv1(0, 0).setLight(light).setNormal(pose, 0.0f, 0.0f, 1.0f);
        buffer.addVertex(pose, width, -height, z).setColor(r, g, b, a).setUv(u1, v1).setUv1(0, 0).setLight(light).setNormal(pose, 0.0f, 0.0f, 1.0f);
        buffer.addVertex(pose, width, 0.0f, z).setColor(r, g, b, a).setUv(u1, v0).setUv1(0, 0).setLight(light).setNormal(pose, 0.0f, 0.0f, 1.0f);
    }

    // Flat-coloured quad for the POSITION_COLOR mask buffer.
    private static void addColorRect(VertexConsumer buffer, PoseStack.Pose pose,
                                     float left, float top, float right, float bottom,
                                     float r, float g, float b, float a) {
        // The small offset lifts the mask off the face to avoid z-fighting. The mask's render type
        // tests depth but writes only colour, so its overlapping rectangles all blend instead of
        // hiding each other.
        float z = 0.001f; // just in front of the face
        buffer.addVertex(pose, left,  -top,    z).setColor(r, g, b, a);
        buffer.addVertex(pose, left,  -bottom, z).setColor(r, g, b, a);
        buffer.addVertex(pose, right, -bottom, z).setColor(r, g, b, a);
        buffer.addVertex(pose, right, -top,    z).setColor(r, g, b, a);
    }

    // Alpha for a cell centred at (x, y): transform the point by the pose and fade it out smoothly between
    // RADIUS_FULL and RADIUS_ZERO of distance from the pose-space origin.
    private static float pixelAlpha(float x, float y, PoseStack.Pose pose, Vector3f s, float level) {
        pose.pose().transformPosition(x, -y, 0.001f, s);
        double r = Math.sqrt((double) s.x * s.x + (double) s.y * s.y + (double) s.z * s.z);
        // Can go below 0 or above 1 before the clamp on the next line, which keeps the smoothstep
        // in range.
        float t = (float) ((RADIUS_ZERO - r) / (RADIUS_ZERO - RADIUS_FULL));
        t = Math.max(0f, Math.min(1f, t));
        return level * 0.5f * (t * t * (3f - 2f * t)); // half level, smoothstep falloff
    }

}
