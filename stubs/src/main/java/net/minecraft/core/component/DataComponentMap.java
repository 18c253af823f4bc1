// Stand-in for Minecraft's DataComponentMap: a set of data components by type.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> components;

    private DataComponentMap(Map<DataComponentType<?>, Object> components) {
        this.components = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public Map<DataComponentType<?>, Object> asMap() {
        return components;
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            // A null value is stored here, so build's Map.copyOf then throws; the game's builder
            // removes the type instead.
            components.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(Map.copyOf(components));
        }
    }
}
