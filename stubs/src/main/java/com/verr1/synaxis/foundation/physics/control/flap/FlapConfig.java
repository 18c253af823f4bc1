// Stand-in for Synaxis's flap physics config: whether the flap acts, its lift and drag gains, and its geometry in the
// body's (plot) frame: hinge (angle) and tilt axes, normal at angle 0, centre, angle offset.
package com.verr1.synaxis.foundation.physics.control.flap;

import org.joml.Vector3d;

public record FlapConfig(boolean active, double lift, double drag, boolean legacyAerodynamics, double offsetDegrees,
                         Vector3d angleAxisLocal, Vector3d tiltAxisLocal, Vector3d baseNormalLocal, Vector3d flapCenterLocal) {
    public FlapConfig withActive(boolean on) {
        return new FlapConfig(on, lift, drag, legacyAerodynamics, offsetDegrees, angleAxisLocal, tiltAxisLocal, baseNormalLocal, flapCenterLocal);
    }
}
