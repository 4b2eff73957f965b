// Stand-in for Minecraft's key mapping: a named binding whose key presses queue clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> BY_KEY = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private int clickCount;

    /**
     * The category is ignored here, whereas Minecraft's KeyMapping stores it.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
    }

    public String getName() {
        return name;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public static void click(InputConstants.Key key) {
        KeyMapping mapping = BY_KEY.get(key);
        if (mapping != null) {
            mapping.clickCount++;
        }
    }

    /** Rebuilds the key lookup from the mappings the game options know. */
    public static void resetMapping() {
        // Only mappings in the options' keyMappings array are bound here, and none while options
        // are null, whereas Minecraft rebuilds from every key mapping constructed.
        BY_KEY.clear();
        Options options = Minecraft.getInstance().options;
        if (options == null) {
            return;
        }
        for (KeyMapping mapping : options.keyMappings) {
            if (!mapping.isUnbound()) {
                BY_KEY.putIfAbsent(mapping.key, mapping);
            }
        }
    }

    public record Category(Identifier id) {
        private static final List<Category> ALL = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));

        public static Category register(Identifier id) {
            for (Category category : ALL) {
                if (category.id.equals(id)) {
                    throw new IllegalArgumentException("Key category already registered: " + id);
                }
            }
            Category category = new Category(id);
            ALL.add(category);
            return category;
        }
    }
}
