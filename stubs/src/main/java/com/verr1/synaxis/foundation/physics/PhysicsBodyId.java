// Stand-in for Synaxis's physics body id: the Sable sub-level a block is on, or the ground (the world itself).
package com.verr1.synaxis.foundation.physics;

import java.util.UUID;

public record PhysicsBodyId(UUID uuid, boolean isGround) {
    public static final PhysicsBodyId GROUND = new PhysicsBodyId(new UUID(0, 0), true);
}
