// Stand-in for Minecraft's tool component: the blocks a tool mines fast, its speed and its tier.
package net.minecraft.world.item.component;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record Tool(TagKey<Block> mineable, float speed, int tier) {}
