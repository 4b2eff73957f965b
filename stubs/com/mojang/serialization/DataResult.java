// Stand-in for DataFixerUpper's DataResult: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final String error;

    private DataResult(R value, boolean hasValue, String error) {
        this.value = value;
        this.hasValue = hasValue;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message.get());
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, partial != null, message.get());
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    /**
     * Returns the message string, where DataFixerUpper's error() returns an error object holding
     * it.
     */
    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error);
        return Optional.ofNullable(value);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return hasValue ? new DataResult<>(f.apply(value), true, error) : new DataResult<>(null, false, error);
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> f) {
        if (!hasValue) return new DataResult<>(null, false, error);
        DataResult<U> next = f.apply(value);
        if (error == null) return next;
        return new DataResult<>(next.value, next.hasValue, next.error == null ? error : error + "; " + next.error);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return error == null ? this : new DataResult<>(value, hasValue, f.apply(error));
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "'" + (value == null ? "" : ": " + value) + "]";
    }
}
