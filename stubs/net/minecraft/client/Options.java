// Stand-in for Minecraft's game options: the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, KeyMapping.Category.INVENTORY);
    public final KeyMapping[] keyMappings;

    public Options() {
        keyMappings = new KeyMapping[] {keyJump, keyShift, keyInventory};
        load();
    }

    /** Where saved settings would be read; the stand-in keeps no options file. */
    public void load() {
    }

    public void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
    }
}
