// Stand-in for the Orbital Railgun mod's OrbitalRailgunStrikeManager: the strikes called down, each landing on the
// next server tick: it kills the living things within 24 blocks (horizontally) and blows up the blocks around it.
package io.github.mishkis.orbital_railgun.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.ArrayList;
import java.util.List;

public final class OrbitalRailgunStrikeManager {
    private static final int RADIUS = 24;
    private static final List<Strike> STRIKES = new ArrayList<>();

    private OrbitalRailgunStrikeManager() {
    }

    public static void addStrike(BlockPos center, Level level) {
        STRIKES.add(new Strike(center, level));
    }

    public static void tick(ServerTickEvent.Post event) {
        List<Strike> landing = List.copyOf(STRIKES);
        STRIKES.clear();
        for (Strike strike : landing) {
            for (Entity entity : List.copyOf(strike.level().getEntities())) {
                int dx = entity.blockPosition().getX() - strike.center().getX();
                int dz = entity.blockPosition().getZ() - strike.center().getZ();
                // the squared damage radius, 24 * 24
                if (entity instanceof LivingEntity living && dx * dx + dz * dz < 576) {
                    living.setHealth(0);
                }
            }
            explode(strike.center(), strike.level());
        }
    }

    /** Clears every block within the radius of the centre. */
    public static void explode(BlockPos center, Level level) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -RADIUS; y <= RADIUS; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    if (x * x + y * y + z * z <= RADIUS * RADIUS) {
                        level.setBlockAndUpdate(center.offset(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    private record Strike(BlockPos center, Level level) {
    }
}
