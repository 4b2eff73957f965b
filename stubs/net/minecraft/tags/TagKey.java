// Stand-in for Minecraft's tag key; the stand-in keeps each tag's members here.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Stand-in only: adds a member to this tag. */
    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Set<Object> set = MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet());
        for (T v : values) set.add(v);
        return this;
    }

    /** Stand-in only: whether the value is a member of this tag. */
    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        return set != null && set.contains(value);
    }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
