package com.seltanix.client.gui;

import com.seltanix.client.DysonSphereClientCache;
import com.seltanix.client.DysonSphereRenderer;
import com.seltanix.config.DysonConfig;
import com.seltanix.data.SpherePixel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Dyson-sphere cube: an interactive view of the sphere grid. Each of the six faces
 * is drawn through its own rotated pose around the cube's origin, with faces turned
 * away from the camera culled. A smaller sun cube is drawn inside first, then the grid
 * faces with their per-pixel tiles and structure-move overlays on top.
 *
 * <p>The {@code orientation} quaternion drives every face render and hit-test.
 * Left-drag rotates the cube (a short drag counts as a click and selects the cell
 * under the cursor), middle-drag pans it in screen space, and scrolling zooms.
 *
 * <p>This widget holds only transient viewport state (orientation, pan, zoom, drag);
 * the data is read from {@link DysonSphereClientCache} and face art from
 * {@link DysonSphereRenderer}.
 */
public class SphereCubeWidget {

    private static final ResourceLocation DYSON_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("seltanix", "textures/gui/dyson.png");
    private static final ResourceLocation SAIL_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("seltanix", "textures/gui/swarm.png");
    private static final ResourceLocation SUN_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("seltanix", "textures/gui/sun.png");

    /** Local pixel resolution of one grid face before it is scaled onto the cube. */
    private static final int LOCAL_RES = 64;

    /** Fraction of the cube edge the inner sun cube is drawn at (centered). */
    private static final float INNER_CUBE_SCALE = 0.72f;

    /** Degrees of yaw/pitch per pixel of drag. */
    private static final float ROTATE_SENSITIVITY = 0.6f;
    /** Total drag distance below which a left-button release counts as a click. */
    private static final double CLICK_MOVE_THRESHOLD = 4.0;

    private static final float ZOOM_MIN = 0.50f;
    private static final float ZOOM_MAX = 2.50f;
    /** Zoom multiplier per scroll notch. */
    private static final float ZOOM_STEP = 1.12f;
    /** Flat pixel clamp on |pan| (before zoom), so a pan can never throw the whole cube
     *  fully outside the view. */
    private static final int MAX_PAN = 100;

    /** Z offset of the face poses. */
    private static final float FORWARD_Z = 80f;

    /** Rotation placing each of the six faces around the cube's origin. */
    private static final Quaternionf[] FACE_PLACEMENT = {
        new Quaternionf(),
        new Quaternionf().rotateY((float) Math.toRadians(180)),
        new Quaternionf().rotateY((float) Math.toRadians(90)),
        new Quaternionf().rotateY((float) Math.toRadians(-90)),
        new Quaternionf().rotateX((float) Math.toRadians(-90)),
        new Quaternionf().rotateX((float) Math.toRadians(90)),
    };

    // -- Viewport state (transient, never persisted) ---------------------------------------
    private final Quaternionf orientation = new Quaternionf()
            .rotateY((float) Math.toRadians(35))
            .rotateX((float) Math.toRadians(-25));
    private int panX = 0, panY = 0;
    private float zoom = 1.0f;
    private boolean dragging = false;
    private boolean panning = false;
    private double dragTotalDist = 0;

    // -------------------------------------------------------------------------------------

    /** Half-extent of the mouse-over box around the cube centre, in effective radii. */
    private static final int HIT_BOX_SCALE = 2;

    public interface TargetSelectListener {
        void onSelect(int targetFace, int targetIndex);
    }

    // -- Viewport helpers ------------------------------------------------------------------
    /** Effective center X = natural center + pan. */
    private int effCX(int centerX) { return centerX + panX; }
    /** Effective center Y = natural center + pan. */
    private int effCY(int centerY) { return centerY + panY; }

    /** Effective radius = base radius × zoom. */
    private int effR(int radius) { return Math.max(4, Math.round(radius * zoom)); }

    // -- Input -----------------------------------------------------------------------------

    public boolean isOver(double mouseX, double mouseY, int centerX, int centerY, int radius) {
        // The box spans twice the effective radius on each side of the centre, so it is wider than
        // the face square at most orientations. Anything in its corners only passes if hitTest
        // also finds a face.
        int hit = effR(radius) * HIT_BOX_SCALE;
        int cx = effCX(centerX), cy = effCY(centerY);
        return mouseX >= cx - hit && mouseX <= cx + hit
                && mouseY >= cy - hit && mouseY <= cy + hit;
    }

    /** Left-drag rotates; middle-drag pans; right-click does nothing. */
    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                int centerX, int centerY, int radius) {
        if (!isOver(mouseX, mouseY, centerX, centerY, radius)) return false;
        if (button == 2) { panning = true; return true; }
        if (button == 0) { dragging = true; dragTotalDist = 0; return true; }
        return false;
    }

    public boolean mouseScrolled(double delta) {
        if (delta == 0) return false;
        // Zoom is multiplicative, so one notch up followed by one notch down returns to the same
        // value unless a clamp bound was hit.
        zoom = Mth.clamp(delta > 0 ? zoom * ZOOM_STEP : zoom / ZOOM_STEP, ZOOM_MIN, ZOOM_MAX);
        return true;
    }

    public boolean mouseDragged(double dx, double dy, int centerX, int centerY, int radius) {
        if (panning) {
            // Each step is rounded to a whole pixel, so sub-pixel drag deltas are lost. The clamp
            // stops the cube being pushed beyond ±100 pixels.
            panX = Mth.clamp(panX + (int) Math.round(dx), -MAX_PAN, MAX_PAN);
            panY = Mth.clamp(panY + (int) Math.round(dy), -MAX_PAN, MAX_PAN);
            return true;
        }
        if (!dragging) return false;
        float yawRad = (float) Math.toRadians(dx * ROTATE_SENSITIVITY);
        float pitchRad = (float) Math.toRadians(-dy * ROTATE_SENSITIVITY);
        // Screen-space rotation applied on top of the current orientation.
        Quaternionf delta = new Quaternionf().rotateY(yawRad).rotateX(pitchRad);
        // Rotation is applied in screen space: delta multiplies the current orientation from the
        // left, so a horizontal drag always yaws about the screen's vertical axis however the cube
        // is already turned. Multiplying the other way would rotate about the cube's own tilted
        // axes.
        delta.mul(orientation, orientation);
        // Renormalising after every drag step stops repeated float products from drifting the
        // quaternion away from unit length, which would otherwise skew and scale the face poses
        // over a long drag.
        orientation.normalize();
        // Distance is summed as Manhattan length over the whole gesture. A wobble that returns to
        // its starting point still counts toward the click threshold.
        dragTotalDist += Math.abs(dx) + Math.abs(dy);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int centerX, int centerY, int radius,
                                 TargetSelectListener listener) {
        // Releasing ends a pan without selecting anything, whichever button is released.
        if (panning) { panning = false; return true; }
        if (!dragging) return false;
        dragging = false;
        // Only a left press that barely moved counts as a click. Once the drag reaches 4 pixels it
        // is treated as a rotation and nothing is selected.
        if (dragTotalDist < CLICK_MOVE_THRESHOLD) {
            int[] hit = hitTest(mouseX, mouseY, centerX, centerY, radius);
            if (hit != null) { listener.onSelect(hit[0], hit[1]); return true; }
        }
        return false;
    }

    // -- Render ----------------------------------------------------------------------------
    public void render(GuiGraphics g, int centerX, int centerY, int radius,
                       int mouseX, int mouseY, int myTargetFace, int myTargetPixel,
                       int[] moveSource, float gameTimeT) {
        // Structure-move prep: hover rides the same hit-test the click uses, so what
        // lights up is what a click would select.
        var hover = isOver(mouseX, mouseY, centerX, centerY, radius)
                ? hitTest(mouseX, mouseY, centerX, centerY, radius) : null;
        // Reachable targets are computed only when moveSource is a two-element array of face and
        // local index; otherwise the set is empty and no target tint is drawn.
        Set<Integer> reachable = (moveSource != null && moveSource.length == 2)
                ? DysonSphereClientCache.reachableMoveTargets(moveSource[0], moveSource[1])
                : Collections.emptySet();
        List<int[]> movingCells = DysonSphereClientCache.movingStructureCells(gameTimeT);
        // The sun cube is 0.72 of the zoomed radius. For example, a base radius of 50 at zoom 1.0
        // gives innerR = 36.
        int innerR = Math.round(effR(radius) * INNER_CUBE_SCALE);
        // Inner sun cube first, then the grid faces over it; back faces are skipped.
        for (int face = 0; face < 6; face++) {
            Quaternionf combined = new Quaternionf(orientation).mul(FACE_PLACEMENT[face]);
            if (!facesCamera(combined)) continue;
            renderInnerFace(g, combined, effCX(centerX), effCY(centerY), innerR);
        }
        for (int face = 0; face < 6; face++) {
            Quaternionf combined = new Quaternionf(orientation).mul(FACE_PLACEMENT[face]);
            if (!facesCamera(combined)) continue;
            renderGridFace(g, combined, face, effCX(centerX), effCY(centerY), effR(radius),
                    myTargetFace, myTargetPixel, hover, moveSource, reachable, movingCells);
        }
    }

    /** True when the rotated face's outward normal points toward the camera. */
    private static boolean facesCamera(Quaternionf combined) {
        // The face's outward normal is +Z in local space. Rotated by combined, a positive z
        // component means the face is turned toward the viewer.
        Vector3f n = combined.transform(new Vector3f(0, 0, 1));
        return n.z > 0;
    }

    /**
     * The cell under the cursor on the cube as {@code {face, row * N + col}}, or null
     * when off-cube.
     */
    public int[] hoveredCell(double mouseX, double mouseY, int centerX, int centerY, int radius) {
        if (!isOver(mouseX, mouseY, centerX, centerY, radius)) return null;
        return hitTest(mouseX, mouseY, centerX, centerY, radius);
    }

    // -- Inner cube face (sun art): the rotated interior backdrop, drawn first ------------
    private void renderInnerFace(GuiGraphics g, Quaternionf combined,
                                 int centerX, int centerY, int radius) {
        g.pose().pushPose();
        g.pose().translate(centerX, centerY, FORWARD_Z);
        g.pose().scale(radius, radius, radius);
        g.pose().mulPose(combined);
        // Translating by (-1,-1,1) moves the 2x2 quad's corner to (-1,-1) and pushes it out to the
        // unit cube surface at z = 1. The quad then spans [-1,1] on the face plane.
        g.pose().translate(-1f, -1f, 1f);
        g.blit(SUN_TEXTURE, 0, 0, 0f, 0f, 2, 2, 2, 2);
        g.pose().popPose();
    }

    // -- Grid face (dyson + swarm art): the interactive per-pixel face, drawn last -------
    private void renderGridFace(GuiGraphics g, Quaternionf combined, int face, int centerX, int centerY,
                                int radius, int myTargetFace, int myTargetPixel,
                                int[] hover, int[] moveSource,
                                Set<Integer> reachable, List<int[]> movingCells) {
        g.pose().pushPose();
        g.pose().translate(centerX, centerY, FORWARD_Z);
        g.pose().scale(radius, radius, radius);
        g.pose().mulPose(combined);
        g.pose().translate(-1f, -1f, 1f);
        // The face spans two units; map 0..LOCAL_RES onto it.
        g.pose().scale(2f / LOCAL_RES, 2f / LOCAL_RES, 1f);

        int n = DysonSphereClientCache.gridSize();
        // Integer division means that if n does not divide LOCAL_RES, the grid covers less than
        // the full face. For example, n = 6 gives cellPx = 10, so the grid spans only 60 of the 64
        // local pixels.
        int cellPx = LOCAL_RES / n;

        // Grid lines: translucent white, one local pixel wide, at every cell boundary.
        int lineColor = 0x66FFFFFF;
        // The loop uses <= n so that n + 1 lines are drawn, closing both the far right and far
        // bottom edges of the grid.
        for (int i = 0; i <= n; i++) {
            int p = i * cellPx;
            g.fill(p, 0, p + 1, LOCAL_RES, lineColor);
            g.fill(0, p, LOCAL_RES, p + 1, lineColor);
        }

        int sps = DysonConfig.sailsPerPixel();
        int fpp = DysonConfig.framesPerPixel();
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            int idx = y * n + x;
            // The pixel being moved is hidden here and carried by the moving-cell
            // overlay below — drawing both would double up.
            if (DysonSphereClientCache.isBeingStructureMovedFrom(face, idx)) continue;
            SpherePixel p = DysonSphereClientCache.pixel(face, idx);
            // Empty or unowned pixels draw nothing, so only the grid lines show in those cells.
            if (p.sailCount <= 0 || p.owner == null) continue;
            blitCellTile(g, face, idx, x, y, cellPx, p, n, sps, fpp);
        }

        // Structure-move overlays: green source tint, our own target cell, the
        // reachable move targets (brighter under the cursor), and the hovered cell.
        // Cell rects use the pose's own 0..LOCAL_RES space.
        int[] src = (moveSource != null && moveSource.length == 2) ? moveSource : null;
        // The source cell is tinted only on the face it belongs to. src[1] is that face's local
        // index, split into column (% n) and row (/ n).
        if (src != null && src[0] == face) {
            fillCell(g, src[1] % n, src[1] / n, cellPx, 0xFF66FF88);
        }
        if (face == myTargetFace && myTargetPixel >= 0) {
            fillCell(g, myTargetPixel % n, myTargetPixel / n, cellPx, 0xAAFFFFFF);
        }
        if (!reachable.isEmpty() && src != null) {
            for (int r : reachable) {
                // Reachable targets are global indices of the form face * n * n + local. Dividing
                // recovers the face, and the remainder recovers the local cell index.
                if (r / (n * n) != face) continue;
                int li = r % (n * n);
                boolean here = hover != null && hover[0] == face && hover[1] == li;
                fillCell(g, li % n, li / n, cellPx, here ? 0x99AAFF88 : 0x44336622);
            }
        }
        if (hover != null && hover[0] == face) {
            fillCell(g, hover[1] % n, hover[1] / n, cellPx, 0x55FFFFFF);
        }

        // Structure-move flight overlay: each entry is {from, to, rgb, fromAlpha, toAlpha};
        // the origin and destination cells are drawn as tinted dyson tiles at their alphas.
        int area = n * n;
        for (int[] m : movingCells) {
            int color = m[2];
            // Each flight entry is drawn on whichever face holds its origin or destination cell,
            // so one move can appear on two different faces.
            if (m[0] / area == face) blitMovingCell(g, m[0] % area, n, cellPx, color, m[3]);
            if (m[1] / area == face) blitMovingCell(g, m[1] % area, n, cellPx, color, m[4]);
        }

        g.pose().popPose();
    }

    /** One structure-move flight cell: dyson tile 0, tinted by {@code color} and faded
     *  by {@code alpha} (0-255). */
    private static void blitMovingCell(GuiGraphics g, int i, int n, int cellPx, int color, int alpha) {
        int x = i % n, y = i / n;
        float[] uv = new float[4];
        DysonSphereRenderer.dysonTileUv(0, uv);
        float r = ((color >> 16) & 0xFF) / 255f;
        float gr = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        g.setColor(r, gr, b, alpha / 255f);
        // The source region is a quarter of the atlas on each axis (LOCAL_RES / 4). The UVs
        // returned by dysonTileUv are scaled into the 64-pixel texture space declared by the final
        // two arguments.
        g.blit(DYSON_TEXTURE, x * cellPx, y * cellPx, cellPx, cellPx,
                uv[0] * LOCAL_RES, uv[1] * LOCAL_RES, LOCAL_RES / 4, LOCAL_RES / 4, LOCAL_RES, LOCAL_RES);
        // The shader colour is reset to white so that later fills and blits are not left tinted.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** A translucent overlay quad on one cell, in the pose's 0..LOCAL_RES space. */
    private static void fillCell(GuiGraphics g, int x, int y, int cellPx, int color) {
        int x0 = x * cellPx, y0 = y * cellPx;
        g.fill(x0, y0, x0 + cellPx, y0 + cellPx, color);
    }

    /**
     * Blits one sphere pixel's tile, tinted with the owner's color: the masked dyson tile
     * once the pixel is complete, otherwise the swarm tile with an alpha that grows with
     * the sail count.
     */
    private static void blitCellTile(GuiGraphics g, int face, int localIdx, int cellX, int cellY,
                                     int cellPx, SpherePixel p, int n, int sps, int fpp) {
        int x0 = cellX * cellPx; int y0 = cellY * cellPx;
        int color = DysonSphereClientCache.colorOf(p.owner) & 0xFFFFFF;
        float r = ((color >> 16) & 0xFF) / 255f;
        float gr = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        if (p.isComplete(sps, fpp)) {
            float[] uv = new float[4];
            DysonSphereRenderer.dysonTileUv(DysonSphereRenderer.dysonMask(n, face, localIdx,
                    p.owner, sps, fpp), uv);
            g.setColor(r, gr, b, 1f);
            g.blit(DYSON_TEXTURE, x0, y0, cellPx, cellPx,
                    uv[0] * LOCAL_RES, uv[1] * LOCAL_RES, LOCAL_RES / 4, LOCAL_RES / 4, LOCAL_RES, LOCAL_RES);
            g.setColor(1f, 1f, 1f, 1f);
        } else {
            // Alpha starts at 0x3C with no sails and rises linearly to 255 as sailCount reaches
            // sps; the clamp caps it beyond that. For example, with sps = 10 and 5 sails the value
            // is 60 + 97 = 157, giving about 0.62.
            float alpha = Mth.clamp(0x3C + 0xC3 * p.sailCount / sps, 0x3C, 255) / 255f;
            g.setColor(r, gr, b, alpha);
            g.blit(SAIL_TEXTURE, x0, y0, cellPx, cellPx,
                    0f, 0f, 16, 16, 16, 16);
            g.setColor(1f, 1f, 1f, 1f);
        }
    }

    // -- Hit-testing (in screen coordinates) ----------------------------------------------
    public int[] hitTest(double mouseX, double mouseY, int centerX, int centerY, int radius) {
        centerX = effCX(centerX); centerY = effCY(centerY);
        radius = effR(radius);
        for (int face = 0; face < 6; face++) {
            Quaternionf combined = new Quaternionf(orientation).mul(FACE_PLACEMENT[face]);
            if (!facesCamera(combined)) continue;
            // Project three face corners and solve for the cursor's (u,v) in the basis
            // spanned by the two projected edges.
            float[] c00 = project(combined, 0f, 0f, centerX, centerY, radius);
            float[] c10 = project(combined, 1f, 0f, centerX, centerY, radius);
            float[] c01 = project(combined, 0f, 1f, centerX, centerY, radius);
            float ux = c10[0] - c00[0], uy = c10[1] - c00[1];
            float vx = c01[0] - c00[0], vy = c01[1] - c00[1];
            // This is the determinant of the 2x2 basis formed by the projected u and v edges. Near
            // zero the face is seen edge-on and the basis cannot be inverted, so that face is
            // skipped rather than divided by a tiny value.
            float det = ux * vy - uy * vx;
            if (Math.abs(det) < 1e-4f) continue;
            float px = (float) mouseX - c00[0], py = (float) mouseY - c00[1];
            // Cramer's rule solves the cursor offset in the projected edge basis. For example,
            // with edges (10,0) and (0,10), det is 100 and an offset of (5,2) gives u = 0.5 and v
            // = 0.2.
            float u = (px * vy - py * vx) / det;
            float v = (ux * py - uy * px) / det;
            if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
                int n = DysonSphereClientCache.gridSize();
                // Cells are measured in the same local pixels the render uses (cellPx each), so
                // the hit-test matches the drawn grid. The clamp covers u or v at the far edge,
                // where the index would otherwise fall past the last cell.
                int cellPx = LOCAL_RES / n;
                int localX = Mth.clamp((int) (u * LOCAL_RES / cellPx), 0, n - 1);
                int localY = Mth.clamp((int) (v * LOCAL_RES / cellPx), 0, n - 1);
                return new int[]{face, localY * n + localX};
            }
        }
        return null;
    }

    /** Project a face-local point (u,v in [0,1]) to 2D screen coordinates. */
    private static float[] project(Quaternionf combined, float u, float v,
                                   int centerX, int centerY, int radius) {
        // Face-local [0,1] is mapped to [-1,1] on the plane z = 1, which is the same two-unit
        // square that the render pose covers after its translate of (-1,-1,1). This keeps the
        // hit-test consistent with what is drawn.
        Vector3f p = combined.transform(new Vector3f(u * 2f - 1f, v * 2f - 1f, 1f));
        // Only x and y are used here (an orthographic projection), so the hit-test ignores depth.
        // Back faces are already culled by facesCamera, so two faces should not overlap on screen.
        return new float[]{ centerX + radius * p.x, centerY + radius * p.y };
    }
}
