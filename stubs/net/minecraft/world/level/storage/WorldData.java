// Stand-in for Minecraft's saved world data.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
