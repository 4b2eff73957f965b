// Stand-in for Minecraft's server level access given to spawn finalisation.
package net.minecraft.world.level;

public interface ServerLevelAccessor {
}
