package com.seltanix.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Topology of the Dyson sphere — {@code 6 × N × N} cube-face cells — expressed as <b>integer 3-D
 * geometry</b>, not per-face UV.
 *
 * <p>Each face is a square on the cube whose faces lie on {@code x|y|z = ±gridSize}. Two cells are
 * adjacent exactly when they share two corner vertices (a full edge), whether on the same face or
 * across a cube edge. Because cell corners and centres are exact integers, corners collapse across a
 * cube edge with no floating-point drift, so neighbour / cross-face / reachability queries are exact.
 *
 * <p>Results are cached per grid size.
 */
public final class CubeGrid {
    /** Exact integer 3-vector (cube-face plane coordinates). */
    private record FixedVec(int x, int y, int z) {}

    /** Face corner origin: corner (0,0) at the face's top-left, in units of gridSize. */
    private static final FixedVec[] ORIGIN = {
            new FixedVec(-1, 1, 1),   // +z
            new FixedVec(1, 1, -1),   // -z
            new FixedVec(1, 1, 1),    // east  (+x)
            new FixedVec(-1, 1, -1),  // west  (-x)
            new FixedVec(-1, 1, -1),  // up    (+y)
            new FixedVec(-1, -1, 1),  // down  (-y)
    };
    /** Per-column step along the face's right (+col) direction. */
    private static final FixedVec[] U = {
            new FixedVec(2, 0, 0),    // +z face: right is +x
            new FixedVec(-2, 0, 0),   // -z face: right is -x
            new FixedVec(0, 0, -2),   // east:  right is -z
            new FixedVec(0, 0, 2),    // west:  right is +z
            new FixedVec(2, 0, 0),    // up:    right is +x (look down)
            new FixedVec(2, 0, 0),    // down:  right is +x (look up)
    };
    /** Per-row step along the face's down (+row) direction. */
    private static final FixedVec[] V = {
            new FixedVec(0, -2, 0),   // +z face: down is -y
            new FixedVec(0, -2, 0),   // -z face: down is -y
            new FixedVec(0, -2, 0),   // east:  down is -y
            new FixedVec(0, -2, 0),   // west:  down is -y
            new FixedVec(0, 0, 2),    // up:    down is +z (north above)
            new FixedVec(0, 0, -2),   // down:  down is -z (north below)
    };

    /**
     * Keyed by grid size, so every size is built once and then shared.
     */
    private static final Map<Integer, CubeGrid> CACHE = new HashMap<>();

    private final int gridSize;
    /**
     * Neighbour arrays are shared with callers of neighborsOf.
     */
    private final int[][] neighbors; // flat cellId -> neighbour cellIds
    private final int[] crossFace;   // [face * area * 4 + index * 4 + edge] -> -1 or neighbour cellId
    /** Edge slots: the cell boundary being crossed. */
    public static final int EDGE_NORTH = 0, EDGE_SOUTH = 1, EDGE_WEST = 2, EDGE_EAST = 3;

    private CubeGrid(int gridSize) {
        this.gridSize = gridSize;
        this.neighbors = buildNeighbors(gridSize);
        this.crossFace = buildCrossFace(gridSize, neighbors);
    }

    /**
     * Sizes below 1 are clamped to 1, so the result is never empty.
     */
    public static CubeGrid of(int gridSize) {
        if (gridSize < 1) gridSize = 1;
        return CACHE.computeIfAbsent(gridSize, CubeGrid::new);
    }

    /**
     * Flat id: face-major, then row-major within the face. Cell (face 2, index 5) at size 16 is
     * 2*256+5 = 517.
     */
    private static int cellId(int gridSize, int face, int index) {
        return face * gridSize * gridSize + index;
    }

    /** Packs the 3-D position of corner {@code (col, row)} of a face into one long. */
    private static long cornerKey(int gridSize, int face, int col, int row) {
        FixedVec o = ORIGIN[face], u = U[face], v = V[face];
        // Unit steps are 2, so corners run from -gridSize to +gridSize on each axis. At size 16,
        // column 16 on the +z face gives x = -16 + 32 = 16.
        int x = o.x * gridSize + u.x * col + v.x * row;
        int y = o.y * gridSize + u.y * col + v.y * row;
        int z = o.z * gridSize + u.z * col + v.z * row;
        // The bias makes every coordinate positive, so each axis fits in its 16-bit field without
        // a sign spilling into its neighbour. The largest value is 2*32+1+32 = 97.
        final int bias = gridSize * 2 + 1;
        return ((long) (x + bias) << 32) | ((long) (y + bias) << 16) | (z + bias);
    }

    /** Twice the cell centre (kept integer with the +1 offsets folded in). */
    private static int[] center2x(int gridSize, int face, int col, int row) {
        FixedVec o = ORIGIN[face], u = U[face], v = V[face];
        // Centre = corner + (u+v)/2. Doubling it keeps the result an integer: 2*corner + u + v.
        return new int[]{
                2 * o.x * gridSize + 2 * u.x * col + 2 * v.x * row + u.x + v.x,
                2 * o.y * gridSize + 2 * u.y * col + 2 * v.y * row + u.y + v.y,
                2 * o.z * gridSize + 2 * u.z * col + 2 * v.z * row + u.z + v.z,
        };
    }

    private static int[][] buildNeighbors(int gridSize) {
        int area = gridSize * gridSize;
        int total = 6 * area;
        int[][] result = new int[total][];
        // Map each corner vertex -> the flat cell ids that touch it.
        Map<Long, List<Integer>> cornerOwner = new HashMap<>();
        for (int face = 0; face < 6; face++) {
            for (int row = 0; row < gridSize; row++) {
                for (int col = 0; col < gridSize; col++) {
                    int id = cellId(gridSize, face, row * gridSize + col);
                    for (int dc = 0; dc <= 1; dc++) {
                        for (int dr = 0; dr <= 1; dr++) {
                            // Each cell registers its four corners. On a cube edge, the shared
                            // corners get the same key from both faces, so the cells meet.
                            cornerOwner.computeIfAbsent(cornerKey(gridSize, face, col + dc, row + dr), k -> new ArrayList<>()).add(id);
                        }
                    }
                }
            }
        }
        for (int face = 0; face < 6; face++) {
            for (int row = 0; row < gridSize; row++) {
                for (int col = 0; col < gridSize; col++) {
                    int id = cellId(gridSize, face, row * gridSize + col);
                    // Collect cells that share a full edge (exactly 2 corner vertices) with this one.
                    Set<Integer> shared = new HashSet<>();
                    for (int dc = 0; dc <= 1; dc++) {
                        for (int dr = 0; dr <= 1; dr++) {
                            for (int other : cornerOwner.get(cornerKey(gridSize, face, col + dc, row + dr))) {
                                // Cells that share only one corner also appear in these lists; the
                                // two-corner test drops them.
                                if (other != id && sharesTwoCorners(gridSize, id, other)) shared.add(other);
                            }
                        }
                    }
                    int[] arr = new int[shared.size()];
                    int i = 0;
                    for (int n : shared) arr[i++] = n;
                    result[id] = arr;
                }
            }
        }
        return result;
    }

    private static boolean sharesTwoCorners(int gridSize, int a, int b) {
        int area = gridSize * gridSize;
        // Decodes both flat ids back into face, column and row.
        int fa = a / area, ia = a % area, fb = b / area, ib = b % area;
        int c1 = ia % gridSize, r1 = ia / gridSize, c2 = ib % gridSize, r2 = ib / gridSize;
        int count = 0;
        // Compares all 4x4 corner pairs; equal keys mean the same 3-D point.
        for (int da = 1; da <= 2; da++) for (int ra = 1; ra <= 2; ra++)
            for (int db = 1; db <= 2; db++) for (int rb = 1; rb <= 2; rb++) {
                if (cornerKey(gridSize, fa, c1 + da - 1, r1 + ra - 1) == cornerKey(gridSize, fb, c2 + db - 1, r2 + rb - 1)) {
                    count++;
                }
            }
        return count == 2; // 4 = same cell, 2 = shared edge, other = corner-only / not adjacent
    }

    /** Precompute cross-face neighbours at each face-boundary edge: the cell across that boundary. */
    private static int[] buildCrossFace(int gridSize, int[][] neighbors) {
        // Cells off a face boundary keep -1 in their edge slots.
        int area = gridSize * gridSize;
        int[] out = new int[6 * area * 4];
        java.util.Arrays.fill(out, -1);
        // Edge order must match the EDGE_ constants. North is -row and west is -col in face
        // coordinates.
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}; // (du, dv) per edge: north, south, west, east
        for (int face = 0; face < 6; face++) {
            for (int row = 0; row < gridSize; row++) {
                for (int col = 0; col < gridSize; col++) {
                    int id = cellId(gridSize, face, row * gridSize + col);
                    int[] src = center2x(gridSize, face, col, row);
                    FixedVec uAxis = U[face], vAxis = V[face];
                    for (int edge = 0; edge < 4; edge++) {
                        boolean onEdge = switch (edge) {
                            case EDGE_NORTH -> row == 0;
                            case EDGE_SOUTH -> row == gridSize - 1;
                            case EDGE_WEST -> col == 0;
                            case EDGE_EAST -> col == gridSize - 1;
                            default -> false;
                        };
                        if (!onEdge) continue;
                        int du = dirs[edge][0], dv = dirs[edge][1];
                        int best = -1;
                        int bestScore = Integer.MIN_VALUE;
                        for (int nb : neighbors[id]) {
                            int nf = nb / area;
                            // Only neighbours on another face can lie across a face boundary.
                            if (nf == face) continue;
                            int ni = nb % area;
                            int[] nc = center2x(gridSize, nf, ni % gridSize, ni / gridSize);
                            int dx = nc[0] - src[0], dy = nc[1] - src[1], dz = nc[2] - src[2];
                            // Projects the offset to the neighbour onto this edge's outward
                            // direction on the source face. The neighbour that lies furthest
                            // outward is the one across this edge. A corner cell has two foreign
                            // neighbours, and this picks the one beyond the edge being tested.
                            int score = du * (dx * uAxis.x + dy * uAxis.y + dz * uAxis.z) + dv * (dx * vAxis.x + dy * vAxis.y + dz * vAxis.z);
                            if (score > bestScore) { bestScore = score; best = nb; }
                        }
                        out[id * 4 + edge] = best;
                    }
                }
            }
        }
        return out;
    }

    /** The cell across this cell's boundary on {@code edge}, or -1 if that edge is not a face boundary or the arguments are out of range. */
    public int crossFaceNeighbor(int face, int index, int edge) {
        int area = gridSize * gridSize;
        // Out-of-range arguments give -1 instead of an array index error.
        if (face < 0 || face >= 6 || index < 0 || index >= area || edge < 0 || edge > 3) return -1;
        return crossFace[(face * area + index) * 4 + edge];
    }

    /** Direct (one-hop) neighbours of a cell. Precomputed; do not mutate. */
    public int[] neighborsOf(int face, int index) {
        // Unchecked: an out-of-range face or index throws or returns another cell's neighbours.
        return neighbors[cellId(gridSize, face, index)];
    }

    /** All cells reachable from a source by BFS over {@code free} (the source itself excluded). */
    public Set<Integer> reachableCells(int srcFace, int srcIndex, BiPredicate<Integer, Integer> free) {
        int area = gridSize * gridSize;
        int src = cellId(gridSize, srcFace, srcIndex);
        Set<Integer> visited = new HashSet<>();
        Deque<Integer> queue = new ArrayDeque<>();
        // The source counts as visited without testing free, so it need not be free itself.
        visited.add(src);
        queue.add(src);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            for (int nb : neighbors[id]) {
                if (visited.contains(nb)) continue;
                int f = nb / area, i = nb % area;
                if (free.test(f, i)) {
                    visited.add(nb);
                    queue.add(nb);
                }
            }
        }
        // Removed so callers get only the destinations.
        visited.remove(src);
        return visited;
    }

    /** Whether a path runs from the source to {@code (dstFace,dstIndex)} through {@code free} cells only;
     *  the destination must be free itself. BFS from source, reporting as soon as the destination is
     *  entered, so a full flood over a large free graph is avoided. */
    public boolean isReachable(int srcFace, int srcIndex, int dstFace, int dstIndex, BiPredicate<Integer, Integer> free) {
        int area = gridSize * gridSize;
        int src = cellId(gridSize, srcFace, srcIndex);
        int dst = cellId(gridSize, dstFace, dstIndex);
        // Checked before the free test, so an occupied source still reaches itself.
        if (src == dst) return true; // a source reaches itself (no free-cell requirement)
        if (!free.test(dstFace, dstIndex)) return false; // a request is only valid on a free cell
        Set<Integer> visited = new HashSet<>();
        Deque<Integer> queue = new ArrayDeque<>();
        visited.add(src);
        queue.add(src);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            for (int nb : neighbors[id]) {
                // Marks the cell visited before the free test, so a blocked cell is tested only
                // once.
                if (!visited.add(nb)) continue;
                int f = nb / area, i = nb % area;
                if (!free.test(f, i)) continue; // only traverse free cells
                if (nb == dst) return true;
                queue.add(nb);
            }
        }
        return false;
    }

    /** Shortest path from the source cell to {@code (dstFace,dstIndex)} through {@code free} cells,
     *  as an ordered id list starting at the source, or {@code null} if unreachable or the destination
     *  itself is not free. */
    public int[] path(int srcFace, int srcIndex, int dstFace, int dstIndex, BiPredicate<Integer, Integer> free) {
        int area = gridSize * gridSize;
        int src = cellId(gridSize, srcFace, srcIndex);
        int dst = cellId(gridSize, dstFace, dstIndex);
        // A path to itself is the one-element path, whatever free says.
        if (src == dst) return new int[]{src};
        if (!free.test(dstFace, dstIndex)) return null; // a request is only valid on a free cell
        int total = 6 * area;
        int[] parent = new int[total];
        java.util.Arrays.fill(parent, -1);
        Deque<Integer> queue = new ArrayDeque<>();
        // The source is its own parent, which marks it visited and ends the walk back.
        parent[src] = src;
        queue.add(src);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            // Stopping when dst is dequeued is enough: BFS has already fixed dst's parent on a
            // shortest route.
            if (id == dst) break;
            for (int nb : neighbors[id]) {
                if (parent[nb] != -1) continue;
                int f = nb / area, i = nb % area;
                if (nb != src && !free.test(f, i)) continue; // only traverse free cells
                parent[nb] = id;
                queue.add(nb);
            }
        }
        if (parent[dst] == -1) return null;
        List<Integer> chain = new ArrayList<>();
        // Walks parents from dst back to src, then reverses so the list starts at the source.
        for (int id = dst; id != src; id = parent[id]) chain.add(id);
        chain.add(src);
        int len = chain.size();
        int[] out = new int[len];
        for (int i = 0; i < len; i++) out[i] = chain.get(len - 1 - i);
        return out;
    }
}
