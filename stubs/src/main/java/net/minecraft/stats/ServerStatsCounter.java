// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values on the server.
package net.minecraft.stats;

import net.minecraft.world.entity.player.Player;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return getValue(type.get(value));
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        // Can overflow here; the game caps the sum at Integer.MAX_VALUE.
        setValue(player, stat, getValue(stat) + amount);
    }
}
