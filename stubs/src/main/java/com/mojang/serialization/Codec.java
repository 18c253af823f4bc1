// Stand-in for the serialization library's Codec: turns a value into data and back (here through a JSON tree).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = primitive(JsonPrimitive::new, j -> j.getAsJsonPrimitive().isBoolean() ? j.getAsBoolean() : j.getAsInt() != 0);
    Codec<Integer> INT = primitive(JsonPrimitive::new, j -> number(j).intValue());
    Codec<Long> LONG = primitive(JsonPrimitive::new, j -> number(j).longValue());
    Codec<Float> FLOAT = primitive(JsonPrimitive::new, j -> number(j).floatValue());
    Codec<Double> DOUBLE = primitive(JsonPrimitive::new, j -> number(j).doubleValue());
    Codec<String> STRING = primitive(JsonPrimitive::new, j -> {
        if (!j.isJsonPrimitive() || !j.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Not a string: " + j);
        }
        return j.getAsString();
    });

    /** An int codec that refuses values outside min..max. */
    static Codec<Integer> intRange(int min, int max) {
        // Only reading checks the range, so writing passes any int, while the library's intRange
        // reports an out-of-range value in both directions.
        return INT.xmap(v -> {
            if (v < min || v > max) {
                throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            }
            return v;
        }, v -> v);
    }

    /** Writes the value as a JSON tree. */
    JsonElement write(A value);

    /** Reads the value from a JSON tree; throws IllegalArgumentException (or a JSON error) when it can't. */
    A read(JsonElement json);

    private static Number number(JsonElement json) {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Not a number: " + json);
        }
        return json.getAsNumber();
    }

    static <A> Codec<A> primitive(Function<A, JsonElement> write, Function<JsonElement, A> read) {
        return new Codec<>() {
            @Override
            public JsonElement write(A value) {
                return write.apply(value);
            }

            @Override
            public A read(JsonElement json) {
                return read.apply(json);
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return primitive(v -> new com.google.gson.JsonObject(), j -> value);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromJson(write(value)));
        } catch (RuntimeException e) {
            // The error text here is the exception's toString, so it begins with the exception's
            // class name.
            return DataResult.error(e::toString);
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toJson(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, object) -> object.add(name, self.write(value)), object -> {
            if (!object.has(name)) {
                throw new IllegalArgumentException("No key " + name + " in " + object);
            }
            return self.read(object.get(name));
        });
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, object) -> value.ifPresent(v -> object.add(name, self.write(v))),
                object -> object.has(name) ? Optional.of(self.read(object.get(name))) : Optional.empty());
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), v -> v.equals(defaultValue) ? Optional.empty() : Optional.of(v));
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        Codec<A> self = this;
        // Writing checks neither minSize nor maxSize, while the library's list codec also reports
        // a list of the wrong size when encoding.
        return primitive(values -> {
            JsonArray array = new JsonArray();
            values.forEach(v -> array.add(self.write(v)));
            return array;
        }, json -> {
            JsonArray array = json.getAsJsonArray();
            if (array.size() < minSize || array.size() > maxSize) {
                throw new IllegalArgumentException("List must have between " + minSize + " and " + maxSize + " elements: " + array);
            }
            List<A> values = new ArrayList<>();
            // The first element that fails to read aborts the whole list, while the library keeps
            // the elements it could read as a partial result.
            array.forEach(e -> values.add(self.read(e)));
            return values;
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return primitive(value -> self.write(from.apply(value)), json -> to.apply(self.read(json)));
    }
}
