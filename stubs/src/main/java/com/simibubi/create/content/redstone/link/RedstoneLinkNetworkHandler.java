// Stand-in for Create's RedstoneLinkNetworkHandler: the redstone link networks of each level, keyed by a pair of item
// frequencies: every listener within range of a transmitter receives the strongest strength sent on its pair.
package com.simibubi.create.content.redstone.link;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RedstoneLinkNetworkHandler {
    /** How far (blocks, each axis) a link reaches. */
    public static final int RANGE = 256;
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> networks = new HashMap<>();

    /** One half of a link's frequency: an item (its components ignored), or none. */
    public record Frequency(Item item) {
        public static final Frequency EMPTY = new Frequency(null);

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.getItem());
        }
    }

    private Set<IRedstoneLinkable> networkOf(LevelAccessor level, IRedstoneLinkable actor) {
        return networks.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        networkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = networkOf(level, actor);
        network.remove(actor);
        updateNetwork(network);
    }

    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        updateNetwork(networkOf(level, actor));
    }

    private static void updateNetwork(Set<IRedstoneLinkable> network) {
        network.removeIf(actor -> !actor.isAlive());
        for (IRedstoneLinkable listener : network) {
            if (!listener.isListening()) {
                continue;
            }
            int power = 0;
            for (IRedstoneLinkable transmitter : network) {
                if (!transmitter.isListening() && withinRange(transmitter.getLocation(), listener.getLocation())) {
                    power = Math.max(power, transmitter.getTransmittedStrength());
                }
            }
            listener.setReceivedStrength(power);
        }
    }

    private static boolean withinRange(BlockPos from, BlockPos to) {
        return Math.abs(from.getX() - to.getX()) <= RANGE && Math.abs(from.getY() - to.getY()) <= RANGE
                && Math.abs(from.getZ() - to.getZ()) <= RANGE;
    }
}
