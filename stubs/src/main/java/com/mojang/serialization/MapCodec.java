// Stand-in for the serialization library's MapCodec: reads and writes a value as fields of an object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract void encode(A value, JsonObject object);

    public abstract A decode(JsonObject object);

    public static <A> MapCodec<A> of(BiConsumer<A, JsonObject> encode, Function<JsonObject, A> decode) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, JsonObject object) {
                encode.accept(value, object);
            }

            @Override
            public A decode(JsonObject object) {
                return decode.apply(object);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return of((v, o) -> {
        }, o -> value);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return of((value, object) -> self.encode(from.apply(value), object), object -> to.apply(self.decode(object)));
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.primitive(value -> {
            JsonObject object = new JsonObject();
            self.encode(value, object);
            return object;
        }, json -> {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("Not an object: " + json);
            }
            return self.decode((JsonObject) json);
        });
    }

    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return codec().parse(ops, input);
    }
}
