// Stand-in for the serialization library's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(java.util.function.Supplier<String> message) {
        // The message is built at once here, while the library keeps the supplier until the text
        // is needed.
        return new DataResult<>(null, message.get());
    }

    public Optional<R> result() {
        return Optional.ofNullable(error == null ? result : null);
    }

    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error == null ? success(function.apply(result)) : new DataResult<>(null, error);
    }

    /**
     * Errors carry no partial value here, so this returns empty on any error.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return result();
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) {
            throw exception.apply(error);
        }
        return result;
    }
}
