// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format (here NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T emptyMap();

    T createString(String value);

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    /** Keys in insertion order. */
    T createMap(Map<String, T> entries);

    T createList(List<T> elements);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    /** A copy of the map's entries, in order. */
    DataResult<Map<String, T>> getMap(T input);

    DataResult<List<T>> getList(T input);

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key)) : DataResult.error(() -> "No key " + key + " in " + input));
    }

    default T createNumeric(Number n) {
        if (n instanceof Byte b) return createByte(b);
        if (n instanceof Short s) return createShort(s);
        if (n instanceof Integer i) return createInt(i);
        if (n instanceof Long l) return createLong(l);
        if (n instanceof Float f) return createFloat(f);
        return createDouble(n.doubleValue());
    }
}
