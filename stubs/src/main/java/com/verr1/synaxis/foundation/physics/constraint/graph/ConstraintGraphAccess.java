// Stand-in for Synaxis's ConstraintGraphAccess: the constraints declared between Sable sub-levels, each made a fixed
// joint in the level's physics, with a version per dimension that moves on each change of them or of their joints.
package com.verr1.synaxis.foundation.physics.constraint.graph;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;
import com.verr1.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.FixedJoints;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConstraintGraphAccess {
    private record Declared(ConstraintEdge edge, FixedJoints joints, FixedJoints.Joint joint) {
        boolean on(BodyId body) {
            return edge.bodyA().equals(body) || edge.bodyB().equals(body);
        }
    }

    private final Map<ConstraintKey, Declared> declared = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();

    /** Declares a fixed constraint between two sub-levels of the level and joins them in its physics where they are now. */
    public synchronized void declare(ServerLevel level, ConstraintKey key, ServerSubLevel a, ServerSubLevel b) {
        FixedJoints joints = SubLevelContainer.<ServerSubLevelContainer>getContainer(level).getPhysicsSystem().getJoints();
        ConstraintEdge edge = new ConstraintEdge(key, ConstraintKind.FIXED, new BodyId(level.dimension(), a.getUniqueId()),
                new BodyId(level.dimension(), b.getUniqueId()), true);
        declared.put(key, new Declared(edge, joints, joints.add(a, b)));
        versions.merge(level.dimension(), 1L, Long::sum);
    }

    /** Removes the constraint and its joint. */
    public synchronized void remove(ConstraintKey key) {
        Declared removed = declared.remove(key);
        if (removed != null) {
            removed.joints.remove(removed.joint);
            versions.merge(removed.edge.bodyA().dimension(), 1L, Long::sum);
        }
    }

    /**
     * The constraints on the body. Refreshed, a constraint whose joint the physics has dropped (one of its bodies was
     * removed) is first marked inactive.
     */
    public synchronized List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
        if (refresh) {
            for (Map.Entry<ConstraintKey, Declared> entry : declared.entrySet()) {
                Declared d = entry.getValue();
                if (d.edge.active() && !d.joints.contains(d.joint)) {
                    ConstraintEdge edge = d.edge;
                    entry.setValue(new Declared(new ConstraintEdge(edge.key(), edge.kind(), edge.bodyA(), edge.bodyB(), false), d.joints, d.joint));
                    versions.merge(edge.bodyA().dimension(), 1L, Long::sum);
                }
            }
        }
        return declared.values().stream().filter(d -> d.on(body)).map(Declared::edge).toList();
    }

    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    /** The joints on the body that the physics holds now, each with its constraint's key. */
    public synchronized List<ConstraintTopologyEdge> joints(BodyId body) {
        return declared.values().stream().filter(d -> d.on(body) && d.joints.contains(d.joint))
                .map(d -> new ConstraintTopologyEdge(d.edge.key(), d.edge.kind(), d.edge.bodyA(), d.edge.bodyB())).toList();
    }
}
