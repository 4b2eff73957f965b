// Stand-in for Minecraft's open container menu.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
