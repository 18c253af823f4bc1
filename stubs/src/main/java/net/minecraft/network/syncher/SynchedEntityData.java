// Stand-in for Minecraft's SynchedEntityData: an entity's values that the server keeps and sends to clients.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /** A new key for a synced value of the class; ids follow those of its superclasses'. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.getOrDefault(clazz, NEXT_ID.getOrDefault(clazz.getSuperclass(), 0));
        NEXT_ID.put(clazz, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    /**
     * Stores the value only; Minecraft also marks a changed value dirty so it is sent to clients,
     * which this stub never does.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        values[key.id()] = value;
    }

    public static class Builder {
        private final Map<Integer, Object> defined = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (defined.putIfAbsent(key.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            }
            return this;
        }

        public SynchedEntityData build() {
            Object[] values = new Object[defined.keySet().stream().mapToInt(i -> i + 1).max().orElse(0)];
            defined.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(values);
        }
    }
}
