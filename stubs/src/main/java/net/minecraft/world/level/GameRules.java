// Stand-in for Minecraft's GameRules: the world's rules by name and their values (the integer ones the game reads).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<String, Key> KEYS = new LinkedHashMap<>();
    /**
     * Only this rule is registered in the stub; Minecraft registers many boolean and integer
     * rules.
     */
    public static final Key RULE_RANDOMTICKING = register("randomTickSpeed", ServerLevel.RANDOM_TICK_SPEED);
    private final Map<Key, Integer> values = new HashMap<>();

    private static Key register(String id, int defaultValue) {
        Key key = new Key(id, defaultValue);
        KEYS.put(id, key);
        return key;
    }

    public static Iterable<Key> keys() {
        return KEYS.values();
    }

    public int getInt(Key key) {
        return values.getOrDefault(key, key.defaultValue());
    }

    public void set(Key key, int value) {
        values.put(key, value);
    }

    public record Key(String id, int defaultValue) {
    }
}
