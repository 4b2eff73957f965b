// Stand-in for DataFixerUpper's MapCodec: reads and writes some fields of a map.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapCodec<A> {
    /** Adds this value's fields to {@code out}. */
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    /**
     * Works on a plain Map, where DataFixerUpper's MapCodec reads a MapLike and writes through a
     * RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<Void> r = self.encode(value, ops, out);
                T map = ops.createMap(out);
                return r.error().isPresent() ? DataResult.error(() -> r.error().get(), map) : DataResult.success(map);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m));
            }
        };
    }
}
