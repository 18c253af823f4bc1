/*
 * Reflective bridge to an optional physics library's constraint graph and topology. The handles
 * are resolved once at class load; if anything is missing, API is null and every entry point
 * returns an "unavailable" result instead of throwing. inspect builds each visited body's edges
 * from declared graph edges plus native topology edges not already declared, runs
 * FixedWeldGraph.collect over them, and records an EdgeReport per edge. Version snapshots taken
 * before and after the walk mark the result "changed" when the library's data was missing or moved
 * during it.
 */
package ace.flight.compat.weld;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SynaxisWeldAccess {
    private static final String BASE = "com.verr1.synaxis.foundation.physics.";
    /**
     * Set during static initialization. Null means the library is absent or its signatures do not
     * match.
     */
    private static final Api API = load();

    private SynaxisWeldAccess() {}

    public record Version(long graph, long topology) {}

    /**
     * Pairs the graph and topology version counters for the level's dimension. Returns null if the
     * API is absent or any reflective call fails.
     */
    public static @Nullable Version version(Level level) {
        if (API == null) return null;
        try {
            return new Version(
                    (Long) API.graphVersion.invoke(API.graph.invoke(null), level.dimension()),
                    (Long) API.topologyVersion.invoke(API.topology.invoke(null), level.dimension()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
    }

    private static @Nullable Api load() {
        // Only reflective and linkage failures are caught here, so a partly resolved Api is never
        // stored.
        try { return new Api(); } catch (ReflectiveOperationException | LinkageError e) { return null; }
    }

    private static final class Api {
        final Constructor<?> body; final Method graph; final Method topology, edges, key, kind, a, b, active, id, ground,
                isWeld, topologyEdges, declaredKey, topologyKind, topologyA, topologyB;
        final Method graphVersion;
        final Method topologyVersion;

        Api() throws ReflectiveOperationException {
            Class<?> physics = Class.forName(BASE + "SynaxisPhysics");
            Class<?> bodyType = Class.forName(BASE + "BodyId");
            Class<?> keyType = Class.forName(BASE + "constraint.ConstraintKey");
            Class<?> edge = Class.forName(BASE + "constraint.graph.ConstraintEdge");
            Class<?> te = Class.forName(BASE + "constraint.topology.ConstraintTopologyEdge");
            // Bodies are identified by dimension key plus UUID, matching how inspect builds them.
            body = bodyType.getConstructor(ResourceKey.class, UUID.class);
            id = bodyType.getMethod("id");
            ground = bodyType.getMethod("isGround");
            graph = physics.getMethod("constraintGraph");
            topology = physics.getMethod("constraintTopology");
            edges = Class.forName(BASE + "constraint.graph.ConstraintGraphAccess").getMethod("edgesOf", bodyType, boolean.class);
            graphVersion = Class.forName(BASE + "constraint.graph.ConstraintGraphAccess")
                    .getMethod("version", ResourceKey.class);
            topologyVersion = Class.forName(BASE + "constraint.topology.ConstraintTopologyView")
                    .getMethod("version", ResourceKey.class);
            key = edge.getMethod("key"); kind = edge.getMethod("kind"); a = edge.getMethod("bodyA");
            b = edge.getMethod("bodyB"); active = edge.getMethod("active");
            isWeld = Class.forName("com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService")
                    .getMethod("isWeldKey", keyType);
            topologyEdges = Class.forName(BASE + "constraint.topology.ConstraintTopologyView").getMethod("edgesOf", bodyType);
            declaredKey = te.getMethod("declaredKey"); topologyKind = te.getMethod("kind");
            topologyA = te.getMethod("bodyA"); topologyB = te.getMethod("bodyB");
        }
    }

    public record EdgeReport(String key, @Nullable UUID bodyA, @Nullable UUID bodyB, String kind, @Nullable Boolean active,
                             boolean weld, boolean ground, String source) {}
    /**
     * error stays an empty string on success; edges is copied into an immutable list.
     */
    public record Query(FixedWeldGraph.Group group, @Nullable Version version, List<EdgeReport> edges, String error) {
        public Query { edges = List.copyOf(edges); }
    }

    public static FixedWeldGraph.Group query(Level level, UUID root, boolean refresh) {
        return inspect(level, root, refresh).group();
    }

    public static Query inspect(Level level, UUID root, boolean refresh) {
        // Keys carry a source prefix, so an edge seen from both of its bodies collapses into one
        // entry while declared and native entries stay separate.
        Map<String, EdgeReport> reports = new LinkedHashMap<>();
        if (API == null)
            return new Query(new FixedWeldGraph.Group(Set.of(root), false, "unavailable"), null, List.of(),
                    "Synaxis API absent or incompatible");
        try {
            // The first snapshot must come before the walk so that changes during it can be
            // detected.
            Version before = version(level); Object graph = API.graph.invoke(null), topology = API.topology.invoke(null);
            // Called once per visited body. Checked reflective failures are wrapped in
            // IllegalStateException so they escape collect and reach the outer catch.
            FixedWeldGraph.Group group = FixedWeldGraph.collect(root, id -> {
                try {
                    Object body = API.body.newInstance(level.dimension(), id);
                    List<FixedWeldGraph.Edge> edges = new ArrayList<>();
                    Set<Object> knownKeys = new HashSet<>();
                    for (Object edge : (List<?>) API.edges.invoke(graph, body, refresh)) {
                        // Only active declared edges add their key, so an inactive declared edge
                        // does not hide a matching topology edge.
                        Object key = API.key.invoke(edge); if ((Boolean) API.active.invoke(edge)) knownKeys.add(key);
                        String kind = API.kind.invoke(edge).toString();
                        // NO_CONTACT edges are neither reported nor traversed.
                        if (kind.equals("NO_CONTACT")) continue;
                        // The far end is whichever body is not the current one: b when the current
                        // body equals a, otherwise a.
                        Object a = API.a.invoke(edge), b = API.b.invoke(edge), other = body.equals(a) ? b : a;
                        reports.put("declared:" + key, new EdgeReport(key.toString(), (UUID) API.id.invoke(a), (UUID) API.id.invoke(b),
                                kind, (Boolean) API.active.invoke(edge), (Boolean) API.isWeld.invoke(null, key),
                                (Boolean) API.ground.invoke(other), "declared"));
                        edges.add(new FixedWeldGraph.Edge((UUID) API.id.invoke(other), (Boolean) API.ground.invoke(other),
                                (Boolean) API.isWeld.invoke(null, key), kind.equals("FIXED"), (Boolean) API.active.invoke(edge)));
                    }
                    for (Object edge : (List<?>) API.topologyEdges.invoke(topology, body)) {
                        // Skips topology edges already covered by an active declared key, and
                        // NO_CONTACT ones.
                        if (knownKeys.contains(API.declaredKey.invoke(edge)) || API.topologyKind.invoke(edge).toString().equals("NO_CONTACT")) continue;
                        Object a = API.topologyA.invoke(edge), b = API.topologyB.invoke(edge), other = body.equals(a) ? b : a;
                        reports.put("native:" + edge, new EdgeReport(edge.toString(), (UUID) API.id.invoke(a), (UUID) API.id.invoke(b),
                                API.topologyKind.invoke(edge).toString(), null, false, (Boolean) API.ground.invoke(other), "native_unknown"));
                        // Native edges are marked active but neither weld nor fixed. collect
                        // therefore records them as "unsupported_joint", or as "grounded" when the
                        // far end is ground, since ground is checked first.
                        edges.add(new FixedWeldGraph.Edge((UUID) API.id.invoke(other), (Boolean) API.ground.invoke(other), false,
                                false, true));
                    }
                    return edges;
                } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            });
            Version after = version(level);
            // An unreadable first snapshot, or any difference from the second, replaces the reason
            // with "changed", which makes valid() return false.
            if (before == null || !before.equals(after)) group = new FixedWeldGraph.Group(group.members(), group.welded(), "changed");
            return new Query(group, after, List.copyOf(reports.values()), "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return new Query(new FixedWeldGraph.Group(Set.of(root), false, "unavailable"), null, List.copyOf(reports.values()), e.toString());
        }
    }
}
