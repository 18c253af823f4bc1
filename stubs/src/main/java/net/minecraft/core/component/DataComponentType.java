// Stand-in for Minecraft's DataComponentType: the type of one data component an item stack can carry.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private final Object codec;
    private final Object streamCodec;

    private DataComponentType(Object codec, Object streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec that saves the component with its stack, or null for a transient one. */
    public Object codec() {
        return codec;
    }

    /** The stream codec that sends the component to clients. */
    public Object streamCodec() {
        return streamCodec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        return "DataComponentType[" + net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this) + "]";
    }

    public static class Builder<T> {
        private Object codec;
        private Object streamCodec;

        public Builder<T> persistent(Object codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(Object streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            // Keeps null codecs; the game throws when both are missing and derives a missing
            // stream codec from the codec.
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
