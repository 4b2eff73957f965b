// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format (here NBT).
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    /** Keys in insertion order. */
    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** A copy of the map's entries, in order. */
    DataResult<Map<String, T>> getMap(T input);
}
