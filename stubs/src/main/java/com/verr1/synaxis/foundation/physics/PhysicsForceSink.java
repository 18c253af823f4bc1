// Stand-in for Synaxis's PhysicsForceSink: where a Synaxis physics control puts the forces it makes.
package com.verr1.synaxis.foundation.physics;

import org.joml.Vector3dc;

public interface PhysicsForceSink {
    /** A force (newtons, world frame) at a point of the body (plot coordinates) for the step. */
    void applyWorldForceAtLocalPoint(Vector3dc force, Vector3dc point);
}
