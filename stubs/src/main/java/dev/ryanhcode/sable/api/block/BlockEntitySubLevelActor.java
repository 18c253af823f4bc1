// Stand-in for Sable's BlockEntitySubLevelActor: a block entity on a sub-level that acts on its body each physics substep.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    /** Called once per physics substep (timeStep seconds) for each actor on the body, before the body moves. */
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }
}
