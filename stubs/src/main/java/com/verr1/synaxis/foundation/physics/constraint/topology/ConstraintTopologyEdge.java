// Stand-in for Synaxis's ConstraintTopologyEdge: a joint in Sable's physics between two bodies, with the key of the
// declared constraint it was made for.
package com.verr1.synaxis.foundation.physics.constraint.topology;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;

public record ConstraintTopologyEdge(ConstraintKey declaredKey, ConstraintKind kind, BodyId bodyA, BodyId bodyB) {
}
