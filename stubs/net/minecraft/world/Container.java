// Stand-in for Minecraft's container (a fixed number of item slots).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    default int getMaxStackSize() {
        return 99;
    }
}
