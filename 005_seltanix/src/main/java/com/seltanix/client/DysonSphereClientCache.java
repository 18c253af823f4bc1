package com.seltanix.client;

import com.seltanix.data.CubeGrid;
import com.seltanix.data.SailMoveTask;
import com.seltanix.data.SpherePixel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;

/** Client-side mirror of the sail grid (and sun-size / color metadata). */
public final class DysonSphereClientCache {

    /**
     * Starts as 6 faces of 256 fresh pixels so lookups before the first update() never hit a null
     * face.
     */
    private static volatile SpherePixel[][] grid = emptyGrid();
    private static volatile int gridSize = 16; // default until update() reports the live size
    private static volatile Map<UUID, Integer> colors = Collections.emptyMap();
    private static volatile Map<UUID, String> names = Collections.emptyMap();
    private static volatile float sunSizeMultiplier = 1.0f;
    private static volatile List<SailMoveTask> moves = Collections.emptyList();
    private static volatile Map<Long, int[]> structurePathCache = Collections.emptyMap();

    private DysonSphereClientCache() {
    }

    public static void update(SpherePixel[][] newGrid, Map<UUID, Integer> newColors, Map<UUID, String> newNames,
            float sunSize, int newGridSize, List<SailMoveTask> newMoves) {
        grid = newGrid;
        gridSize = newGridSize;
        colors = newColors;
        names = newNames;
        sunSizeMultiplier = sunSize;
        // Copied so later changes to the caller's list cannot alter the tasks this cache iterates.
        moves = new ArrayList<>(newMoves);
        // Cached paths were walked on the previous grid, so drop them.
        structurePathCache = Collections.emptyMap();
    }

    public static float sunSizeMultiplier() {
        return sunSizeMultiplier;
    }

    public static int gridSize() {
        return gridSize;
    }

    public static List<SailMoveTask> moves() {
        return moves;
    }

    public static boolean isPixelLocked(int face, int index) {
        for (SailMoveTask t : moves) {
            if (t.touchesPixel(face, index)) return true;
        }
        return false;
    }

    /** True while a structure move originates FROM this cell. */
    public static boolean isBeingStructureMovedFrom(int face, int index) {
        for (SailMoveTask t : moves) {
            if (t.structure && t.srcFace == face && t.srcPixel == index) return true;
        }
        return false;
    }

    /**
     * Walked path cells for one structure task, from the shared {@link com.seltanix.data.CubeGrid}
     * walker, as packed face*(gridSize*gridSize)+pixel ids.
     *
     * <p>Cached per (src,dst) via copy-on-write snapshot swap; a null result is cached as well.
     */
    public static int[] structurePath(SailMoveTask t) {
        final int area = gridSize * gridSize;
        // Source id in the high 32 bits, destination id in the low 32. With gridSize 16 (area
        // 256), face 2 pixel 5 to face 3 pixel 0 packs to (517L << 32) | 768.
        final long key = (((long) (t.srcFace * area + t.srcPixel)) << 32)
                | (t.dstFace * area + t.dstPixel);
        final Map<Long, int[]> cached = structurePathCache;
        // containsKey rather than a null check, so a cached "no path" result is not walked again.
        if (cached.containsKey(key)) return cached.get(key);
        final int[] path = CubeGrid.of(gridSize).path(t.srcFace, t.srcPixel, t.dstFace, t.dstPixel,
                DysonSphereClientCache::isEmpty);
        // Snapshot copy-on-write so concurrent readers never see a torn map.
        final Map<Long, int[]> next = new java.util.HashMap<>(cached);
        next.put(key, path);
        structurePathCache = next;
        return path;
    }

    /**
     * For the fly-icons: each moving structure's current two-cell footprint along its path.
     * The footprint is tail = path[i], head = path[i+1] with
     * {@code i = floor(progress * (pathLength-1))}; within the current edge the tail fades out and
     * the head fades in. Each row is {@code [tail, head, rgb, oldAlpha(0-255), newAlpha(0-255)]}.
     * Empty when nothing moves.
     */
    public static List<int[]> movingStructureCells(float gameTimeT) {
        final List<int[]> out = new ArrayList<>();
        for (SailMoveTask t : moves) {
            if (!t.structure || t.durationTicks <= 0) continue;
            // Progress from 0 to 1 over the move's duration. The durationTicks > 0 check above
            // keeps this from dividing by zero.
            final float p = Mth.clamp((gameTimeT - t.waveStartTick) / t.durationTicks, 0f, 1f);
            if (p <= 0f || p >= 1f) continue; // not started, or already landed
            final int[] path = structurePath(t);
            if (path == null || path.length < 2) continue;
            final int steps = path.length - 1;
            final float scaled = p * steps; // progress in units of edges crossed
            // Clamped so a step is always followed by a path cell, even when the float scaling
            // lands exactly on steps.
            final int step = Mth.clamp((int) scaled, 0, steps - 1);
            // With a 5-cell path (4 edges) and p = 0.6, scaled = 2.4, so the tail is path[2], the
            // head is path[3], and the alphas are 153 and 102.
            final float t0 = scaled - step; // 0 entering the edge, -> 1 as it lands
            // oldAlpha = 1-t (tail fades out), newAlpha = t (head fades in).
            out.add(new int[] { path[step], path[step + 1], colorOf(t.owner) & 0xffffff,
                    Math.round((1f - t0) * 255f), Math.round(t0 * 255f) });
        }
        return out;
    }

    private static final SpherePixel EMPTY_PIXEL = new SpherePixel();

    /** The pixel at {@code (face,index)}, or a shared empty one if out of range. */
    public static SpherePixel pixel(int face, int index) {
        // Faces outside 0..5 and negative indexes fall back to the shared empty pixel instead of
        // throwing.
        if (face < 0 || face >= 6 || index < 0) return EMPTY_PIXEL;
        final SpherePixel[] facePixels = grid[face];
        if (facePixels == null || index >= facePixels.length) return EMPTY_PIXEL;
        return facePixels[index] != null ? facePixels[index] : EMPTY_PIXEL;
    }

    private static final SpherePixel[] EMPTY_FACE = new SpherePixel[0];

    /** The pixels on {@code face}, or an empty array. */
    public static SpherePixel[] pixels(int face) {
        if (face < 0 || face >= 6) return EMPTY_FACE;
        final SpherePixel[] facePixels = grid[face];
        return facePixels != null ? facePixels : EMPTY_FACE;
    }

    public static boolean isEmpty(int face, int index) {
        final SpherePixel p = pixel(face, index);
        // A cell is empty only when it has no sails, no frames and no owner.
        return p.sailCount == 0 && p.frameCount == 0 && p.owner == null;
    }

    /**
     * Every cube cell a currently-running structure move walks through — the union of each active
     * structure task's {@link #structurePath}. {@link #reachableMoveTargets} treats these as blocked.
     */
    public static java.util.Set<Integer> structurePathCells() {
        final java.util.Set<Integer> cells = new java.util.HashSet<>();
        for (SailMoveTask t : moves) {
            if (!t.structure || t.durationTicks <= 0) continue;
            final int[] path = structurePath(t);
            if (path == null) continue;
            // The same packed id scheme as structurePath, so the ids compare directly with
            // reachableMoveTargets.
            for (int c : path) cells.add(c); // packed as face * gridSize*gridSize + pixel
        }
        return cells;
    }

    /**
     * The empty cells reachable from {@code (srcFace,srcIndex)}, as packed
     * face*(gridSize*gridSize)+pixel ids, avoiding cells reserved by running structure moves.
     */
    public static Set<Integer> reachableMoveTargets(int srcFace, int srcIndex) {
        if (srcFace < 0 || srcFace >= 6 || srcIndex < 0) return Collections.emptySet();
        // Computed once per call rather than once per visited cell. It may fill the path cache as
        // a side effect.
        final java.util.Set<Integer> reserved = structurePathCells();
        final int area = gridSize * gridSize;
        return CubeGrid.of(gridSize).reachableCells(srcFace, srcIndex,
                (f, i) -> !reserved.contains(f * area + i) && isEmpty(f, i));
    }

    /** Whether a specific cell is reachable (see {@link #reachableMoveTargets}). */
    public static boolean isReachableMoveTarget(int srcFace, int srcIndex, int dstFace, int dstIndex) {
        if (srcFace < 0 || srcFace >= 6 || srcIndex < 0) return false;
        final java.util.Set<Integer> reserved = structurePathCells();
        final int area = gridSize * gridSize;
        return CubeGrid.of(gridSize).isReachable(srcFace, srcIndex, dstFace, dstIndex,
                (f, i) -> !reserved.contains(f * area + i) && isEmpty(f, i));
    }

    public static int colorOf(UUID team) {
        if (team == null) return 0xFFFFFF;
        return colors.getOrDefault(team, 0xFFFFFF);
    }

    /** Cached team display names, replaced on each update. */
    public static String nameOf(UUID team) {
        if (team == null) return null;
        return names.get(team);
    }

    /** Overrides a team's color in this cache only. */
    public static void setColor(UUID team, int rgb) {
        // Copy-on-write like structurePath, so readers of the old map are never disturbed. The
        // override lasts only until the next update() replaces the colors.
        Map<UUID, Integer> next = new java.util.HashMap<>(colors);
        next.put(team, rgb);
        colors = next;
    }

    private static SpherePixel[][] emptyGrid() {
        SpherePixel[][] g = new SpherePixel[6][256];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 256; j++) g[i][j] = new SpherePixel();
        }
        return g;
    }
}
