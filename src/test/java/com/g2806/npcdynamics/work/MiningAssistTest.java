/*
 * Tests mining by an NPC that follows the player with an iron pickaxe, switched on by pressing the
 * menu's "Mine: off" entry. Each test places ore, and sometimes blocks in the way, near the NPC
 * and waits with tickUntil until they are dug. Storage contents, pickaxe wear and
 * MiningAssistSystem's flag are then checked. Together the tests cover which ore is chosen, what
 * may be dug or left on the way, and when mining turns itself off.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.follow.mining.MiningAssistSystem;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Mining for a following NPC with a pickaxe, switched on from its menu. */
class MiningAssistTest extends WorkAssists {

    @Test
    void followerDigsTheExposedVeinIntoItsStorage() {
        BlockPos near = origin.offset(5, 1, 0);
        BlockPos far = origin.offset(6, 1, 0);
        BlockPos buried = origin.offset(-5, 0, 0);
        level.setBlock(near, Blocks.IRON_ORE.defaultBlockState(), 3);
        level.setBlock(far, Blocks.IRON_ORE.defaultBlockState(), 3);
        // Stone above and below the coal closes its top and bottom, so it is the ore with no open
        // side that the last assertion names.
        level.setBlock(buried, Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(buried.above(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(buried.below(), Blocks.STONE.defaultBlockState(), 3);
        Mannequin npc = mannequin(2, 0, Items.IRON_PICKAXE);
        menu(npc, "Follow");
        menu(npc, "Mine: off");
        assertMessage("npcdynamics.message.mining_enabled");

        tickUntil(400, () -> level.getBlockState(near).isAir() && level.getBlockState(far).isAir());
        // Storage is checked in a separate wait because the raw iron may arrive some ticks after
        // the ore turns to air; 2 is one raw iron per ore block.
        tickUntil(100, () -> stored(npc, Items.RAW_IRON) == 2);
        assertEquals(2, npc.getMainHandItem().getDamageValue(), "one point of wear per block");
        // The 100 extra ticks give the NPC time to take the coal if it were a candidate.
        tick(100);
        assertEquals(Blocks.COAL_ORE, level.getBlockState(buried).getBlock(), "ore with no open side is never chosen");
    }

    @Test
    void followerWalksThroughGrassAndDigsAStepToReachTheVein() {
        BlockPos grass = origin.offset(3, 1, 0);
        BlockPos step = origin.offset(4, 1, 0);
        // The third piece sits on top of the first, so the vein is two blocks high at x 6. The
        // grass and the stone step lie between the NPC's start and the vein.
        BlockPos[] vein = {origin.offset(6, 1, 0), origin.offset(7, 1, 0), origin.offset(6, 2, 0)};
        level.setBlock(grass, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        level.setBlock(step, Blocks.STONE.defaultBlockState(), 3);
        for (BlockPos ore : vein) {
            level.setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
        }
        Mannequin npc = mannequin(1, 0, Items.IRON_PICKAXE);
        menu(npc, "Follow");
        menu(npc, "Mine: off");

        tickUntil(400, () -> Arrays.stream(vein).allMatch(ore -> level.getBlockState(ore).isAir()));
        assertTrue(level.getBlockState(step).isAir(), "the step in the way is dug");
        assertEquals(Blocks.SHORT_GRASS, level.getBlockState(grass).getBlock(), "grass is walked through");
    }

    @Test
    void followerDigsABlockAtItsHeadThenGoesOnToTheOre() {
        Mannequin npc = mannequin(2, 0, Items.IRON_PICKAXE);
        menu(npc, "Follow");
        menu(npc, "Mine: off");
        // The 20 ticks pass first, so the stone goes at the block above where the NPC stands once
        // it is following.
        tick(20);
        BlockPos head = npc.blockPosition().above();
        level.setBlock(head, Blocks.STONE.defaultBlockState(), 3);
        BlockPos ore = origin.offset(5, 1, 0);
        level.setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);

        tickUntil(100, () -> level.getBlockState(head).isAir());
        tickUntil(200, () -> level.getBlockState(ore).isAir());
    }

    @Test
    void fullStorageTurnsMiningOff() {
        BlockPos ore = origin.offset(4, 1, 0);
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        Mannequin npc = mannequin(2, 0, Items.IRON_PICKAXE);
        // Every slot up to getContainerSize holds a full stack of 64 cobblestone, leaving no room
        // for the raw iron.
        for (int i = 0; i < storage(npc).getContainerSize(); i++) {
            storage(npc).setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        menu(npc, "Follow");
        menu(npc, "Mine: off");
        // Within 40 ticks the NPC must switch mining off, report why, and leave the ore in place.
        tick(40);
        assertMessage("npcdynamics.message.mining_disabled_storage_full");
        assertFalse(MiningAssistSystem.isMiningEnabled(npc.getUUID()));
        assertEquals(Blocks.IRON_ORE, level.getBlockState(ore).getBlock());
    }
}
