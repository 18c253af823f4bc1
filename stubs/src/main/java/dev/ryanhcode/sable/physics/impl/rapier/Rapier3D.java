// Stand-in for Sable's Rapier3D: the bridge to the native Rapier physics engine (no engine here; colliders are plain data).
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

public final class Rapier3D {
    private Rapier3D() {
    }

    public static RapierVoxelColliderData createVoxelColliderEntry(double friction, double volume, double restitution,
                                                                   boolean fluid, Object contactEvents) {
        // Ignores every argument here, unlike Sable's, which builds a native Rapier collider.
        return new RapierVoxelColliderData();
    }
}
