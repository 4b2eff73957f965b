// Stand-in for Minecraft's difficulty setting.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL
}
