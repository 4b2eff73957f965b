// Stand-in for Minecraft's local difficulty at a position.
package net.minecraft.world;

public record DifficultyInstance(Difficulty difficulty) {
}
