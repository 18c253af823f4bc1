// Stand-in for Sable's PhysicsBlockPropertyHelper: the physics material of a block state (the same for every block here).
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    public static double getFriction(BlockState state) {
        return 0.5;
    }

    public static double getVolume(BlockState state) {
        return 1.0;
    }

    public static double getRestitution(BlockState state) {
        return 0.0;
    }
}
