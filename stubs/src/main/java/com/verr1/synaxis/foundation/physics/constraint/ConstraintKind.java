// Stand-in for the kinds of Synaxis's constraints: only the fixed one, which its weld makes.
package com.verr1.synaxis.foundation.physics.constraint;

public enum ConstraintKind {
    FIXED
}
