// Stand-in for Synaxis's SynaxisPhysics: its constraint graph and the topology of the joints its constraints have in
// Sable's physics, one of each for the server.
package com.verr1.synaxis.foundation.physics;

import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import com.verr1.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

public final class SynaxisPhysics {
    private static final ConstraintGraphAccess GRAPH = new ConstraintGraphAccess();
    private static final ConstraintTopologyView TOPOLOGY = new ConstraintTopologyView(GRAPH);

    private SynaxisPhysics() {
    }

    public static ConstraintGraphAccess constraintGraph() {
        return GRAPH;
    }

    public static ConstraintTopologyView constraintTopology() {
        return TOPOLOGY;
    }
}
