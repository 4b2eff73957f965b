// Stand-in for Minecraft's food component.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public FoodProperties(int nutrition, float saturation) { this(nutrition, saturation, false); }
}
