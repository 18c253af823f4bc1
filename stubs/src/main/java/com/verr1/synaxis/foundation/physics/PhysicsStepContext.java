// Stand-in for Synaxis's PhysicsStepContext: one physics substep of a body: the body, its rigid body and the force sink.
package com.verr1.synaxis.foundation.physics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public record PhysicsStepContext(ServerSubLevel subLevel, RigidBodyHandle handle, PhysicsForceSink sink) {
}
