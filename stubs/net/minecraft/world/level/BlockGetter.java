// Stand-in for Minecraft's block reader type (a level is one).
package net.minecraft.world.level;

public interface BlockGetter {
}
