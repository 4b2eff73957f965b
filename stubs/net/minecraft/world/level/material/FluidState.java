// Stand-in for Minecraft's fluid state: a fluid and its amount (8 is a source).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(type); }
    @Override public String toString() { return "FluidState{" + net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(type) + ", " + amount + "}"; }
}
