// Stand-in for Minecraft's built-in registries; the first lookup loads the vanilla fluids, blocks and items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, Fluids::bootstrap);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Items::bootstrap);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, Items::bootstrap);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
}
