/*
 * Breadth-first walk from a root body over edges supplied by a caller function, gathering every
 * body reachable through active fixed weld edges. Edges that cannot be followed do not stop the
 * walk but set a reason string, and the group is valid only if the reason stays "ready".
 */
package ace.flight.compat.weld;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class FixedWeldGraph {
    private FixedWeldGraph() {}

    public record Edge(UUID other, boolean ground, boolean weld, boolean fixed, boolean active) {}

    public record Group(Set<UUID> members, boolean welded, String reason) {
        public Group {
            // Set.copyOf makes the member set immutable and rejects null elements.
            members = Set.copyOf(members);
        }

        public boolean valid() {
            return reason.equals("ready");
        }
    }

    /**
     * Because reason is overwritten, the last blocking edge met decides it. For example, a
     * grounded edge followed later by a non-fixed one ends as "unsupported_joint". Passing 256
     * members returns at once as "too_large", marked welded.
     */
    public static Group collect(UUID root, Function<UUID, List<Edge>> edges) {
        Set<UUID> seen = new LinkedHashSet<>();
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        seen.add(root);
        queue.add(root);
        boolean welded = false;
        String reason = "ready";
        while (!queue.isEmpty()) {
            for (Edge edge : edges.apply(queue.remove())) {
                if (!edge.active()) continue;
                // welded is set by any active weld edge, including ones that are grounded or never
                // followed.
                if (edge.weld()) welded = true;
                if (edge.ground()) {
                    reason = "grounded";
                    continue;
                }
                if (!edge.weld() || !edge.fixed()) {
                    reason = "unsupported_joint";
                    continue;
                }
                if (edge.other() == null) {
                    reason = "unavailable";
                    continue;
                }
                if (seen.add(edge.other())) {
                    if (seen.size() > 256) return new Group(seen, true, "too_large");
                    queue.add(edge.other());
                }
            }
        }
        return new Group(seen, welded, reason);
    }
}
