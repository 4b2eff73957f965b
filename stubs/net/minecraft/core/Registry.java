// Stand-in for Minecraft's registry: ids to values in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    private @Nullable Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    /** Stand-in only: the bootstrap runs once, before the first lookup (it loads the classes that fill the registry). */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Runnable bootstrap) { this.key = key; this.bootstrap = bootstrap; }

    private void boot() {
        Runnable r = bootstrap;
        if (r != null) {
            bootstrap = null;
            r.run();
        }
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    /**
     * Entries can be added at any time here, whereas Minecraft freezes registries after startup
     * and then refuses new ones.
     */
    public synchronized Holder.Reference<T> add(ResourceKey<T> key, T value) {
        if (byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration: " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + key);
        Holder.Reference<T> ref = new Holder.Reference<>(key, value);
        byId.put(key.identifier(), ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }

    public @Nullable Identifier getKey(T value) {
        boot();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    public Optional<Holder.Reference<T>> get(Identifier id) { boot(); return Optional.ofNullable(byId.get(id)); }
    public @Nullable T getValue(@Nullable Identifier id) {
        boot();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }
    @Override public Iterator<T> iterator() { boot(); return java.util.Collections.unmodifiableList(byIndex).iterator(); }
}
