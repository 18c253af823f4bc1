// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, made on first use.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        // Never loads saved data, unlike Minecraft.
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }
}
