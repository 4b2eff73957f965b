// Stand-in for Fabric Loader's Mixin global property store: a plain map.
package net.fabricmc.loader.impl.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class AgentPropertyService implements IGlobalPropertyService {
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<Key, Object> values = new ConcurrentHashMap<>();

    private record Key(String name) implements IPropertyKey {}

    @Override
    public IPropertyKey resolveKey(String name) {
        return keys.computeIfAbsent(name, Key::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) values.get((Key) key);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        // ConcurrentHashMap refuses null values, so setting null removes the key and later reads
        // give the default.
        if (value == null) {
            values.remove((Key) key);
        } else {
            values.put((Key) key, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        Object value = values.get((Key) key);
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get((Key) key);
        return value != null ? value.toString() : defaultValue;
    }
}
