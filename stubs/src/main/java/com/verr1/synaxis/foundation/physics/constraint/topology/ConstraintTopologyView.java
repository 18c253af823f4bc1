// Stand-in for Synaxis's ConstraintTopologyView: the joints that Synaxis's constraints have in Sable's physics now; its
// version is the constraint graph's, which moves whenever a joint is made or undone.
package com.verr1.synaxis.foundation.physics.constraint.topology;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.List;

public class ConstraintTopologyView {
    private final ConstraintGraphAccess graph;

    public ConstraintTopologyView(ConstraintGraphAccess graph) {
        this.graph = graph;
    }

    public List<ConstraintTopologyEdge> edgesOf(BodyId body) {
        return graph.joints(body);
    }

    public long version(ResourceKey<Level> dimension) {
        return graph.version(dimension);
    }
}
