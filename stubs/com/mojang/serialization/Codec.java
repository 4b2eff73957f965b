// Stand-in for DataFixerUpper's Codec: turns a value into a serialized form and back.
package com.mojang.serialization;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };

    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) { return DataResult.success(ops.createInt(value)); }
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    };

    /** Decoding may fail (e.g. a string that is not a valid id); encoding may not. */
    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return self.encodeStart(ops, from.apply(value)); }
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        };
    }

    /** A required field. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<T> r = self.encodeStart(ops, value);
                // r.error() yields the message string itself, where DataFixerUpper's error()
                // yields an error object.
                if (r.isError()) return DataResult.error(() -> name + ": " + r.error().get());
                out.put(name, r.getOrThrow());
                return DataResult.success(null);
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, input.get(name)).mapError(e -> name + ": " + e);
            }
        };
    }

    /** A field that may be absent; an empty Optional writes nothing. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Void> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isPresent() ? self.fieldOf(name).encode(value.get(), ops, out) : DataResult.success(null);
            }

            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                return input.containsKey(name) ? self.fieldOf(name).decode(ops, input).map(Optional::of) : DataResult.success(Optional.empty());
            }
        };
    }
}
