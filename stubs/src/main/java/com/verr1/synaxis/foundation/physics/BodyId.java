// Stand-in for Synaxis's BodyId: a physics body of a dimension by the id of its Sable sub-level (the ground's id is zero).
package com.verr1.synaxis.foundation.physics;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.UUID;

public record BodyId(ResourceKey<Level> dimension, UUID id) {
    private static final UUID GROUND = new UUID(0, 0);

    public boolean isGround() {
        return GROUND.equals(id);
    }
}
