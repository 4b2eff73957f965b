// Stand-in for Minecraft's slab type (the first is a placed slab's default).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    BOTTOM, TOP, DOUBLE
}
