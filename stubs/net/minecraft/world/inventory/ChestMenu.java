// Stand-in for Minecraft's chest menu over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        if (container.getContainerSize() < rows * 9) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + rows * 9);
        }
        // No slots are added and container.startOpen is not called, unlike Minecraft's ChestMenu.
        this.container = container;
        this.rows = rows;
    }

    public Container getContainer() {
        return container;
    }

    public int getRowCount() {
        return rows;
    }
}
