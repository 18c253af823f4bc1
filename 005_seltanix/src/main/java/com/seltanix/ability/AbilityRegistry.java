package com.seltanix.ability;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;

/**
 * Maps each ability module item to the one shared Ability that runs it. Filled during common setup
 * on both sides, so the client can read it for tooltips too.
 */
public final class AbilityRegistry {

    /**
     * Concurrent, because common setup may run on a worker thread while the map is read later on
     * the game threads.
     */
    private static final Map<Item, Ability> ABILITIES = new ConcurrentHashMap<>();

    private AbilityRegistry() {}

    /** A second registration for the same item replaces the first. */
    public static void register(Item item, Ability ability) {
        // ConcurrentHashMap rejects null keys and values, so a null item or ability throws here
        // instead of being stored.
        ABILITIES.put(item, ability);
    }

    /** Empty for any item that has no ability, including the empty stack's air item. */
    public static Optional<Ability> get(Item item) {
        return Optional.ofNullable(ABILITIES.get(item));
    }

    public static boolean isAbilityItem(Item item) {
        // True exactly when get returns a present Optional, since the map never holds a null
        // ability.
        return ABILITIES.containsKey(item);
    }
}
