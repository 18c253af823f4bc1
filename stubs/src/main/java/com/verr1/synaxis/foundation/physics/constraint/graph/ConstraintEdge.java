// Stand-in for Synaxis's ConstraintEdge: a declared constraint between two bodies, active while its joint holds them in
// Sable's physics.
package com.verr1.synaxis.foundation.physics.constraint.graph;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;

public record ConstraintEdge(ConstraintKey key, ConstraintKind kind, BodyId bodyA, BodyId bodyB, boolean active) {
}
