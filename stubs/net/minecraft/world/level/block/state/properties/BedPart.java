// Stand-in for Minecraft's bed half.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
