/*
 * Checks the farming job a following NPC with a hoe runs once Farm is switched on from its menu.
 * crop() places soil and a crop of a given age, and age() reads it back, returning -1 once the
 * block is no longer a crop. So a ripe crop that reads 0 has been harvested and replanted. Each
 * test places crops near the NPC and player, then ticks until the expected state. They check seed
 * use, stored drops, hoe wear, which crops are left alone and how an unreachable crop is skipped.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Farming for a following NPC with a hoe, switched on from its menu. */
class FarmingAssistTest extends WorkAssists {

    private BlockPos crop(int dx, int dz, Block soil, CropBlock crop, int age) {
        BlockPos pos = origin.offset(dx, 1, dz);
        // The soil goes one block below the crop, at the floor level of the origin.
        level.setBlock(pos.below(), soil.defaultBlockState(), 3);
        level.setBlock(pos, crop.getStateForAge(age), 3);
        return pos;
    }

    private int age(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1;
    }

    @Test
    void followerHarvestsRipeCropsAndReplantsThemFromItsSeeds() {
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        CropBlock carrots = (CropBlock) Blocks.CARROTS;
        // The player stands by the crops, so the follower harvests them from where it stands.
        BlockPos ripeWheat = crop(2, 1, Blocks.FARMLAND, wheat, wheat.getMaxAge());
        BlockPos ripeCarrots = crop(2, -1, Blocks.FARMLAND, carrots, carrots.getMaxAge());
        // One growth stage short of ripe, so it must not be harvested.
        BlockPos unripe = crop(5, 0, Blocks.FARMLAND, wheat, wheat.getMaxAge() - 1);
        // Ripe, but on dirt instead of farmland.
        BlockPos onDirt = crop(-4, 0, Blocks.DIRT, wheat, wheat.getMaxAge());
        Mannequin npc = mannequin(1.5, 0, Items.IRON_HOE);
        // Three wheat seeds in the off hand and one carrot in storage slot 0 are the replanting
        // stock.
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.WHEAT_SEEDS, 3));
        storage(npc).setItem(0, new ItemStack(Items.CARROT, 1));
        // Follow is pressed before Farm, as in every test here.
        menu(npc, "Follow");
        menu(npc, "Farm: off");
        assertMessage("npcdynamics.message.farming_enabled");

        // Both ripe crops reading age 0 means each was broken and replanted within 100 ticks.
        tickUntil(100, () -> age(ripeWheat) == 0 && age(ripeCarrots) == 0);
        // The seeds went from 3 to 2.
        assertEquals(2, npc.getOffhandItem().getCount(), "the wheat seed came from the hand");
        // Drops reach storage within 40 more ticks. Carrots are only checked against a lower
        // bound.
        tickUntil(40, () -> stored(npc, Items.WHEAT) == 1 && stored(npc, Items.CARROT) >= 2);
        // Two harvests, two points of hoe damage.
        assertEquals(2, npc.getMainHandItem().getDamageValue(), "one point of hoe wear per harvest");
        // Sixty more ticks give the NPC time to wrongly touch the unripe crop or the crop on dirt.
        tick(60);
        assertEquals(wheat.getMaxAge() - 1, age(unripe), "unripe crops stay");
        assertEquals(wheat.getMaxAge(), age(onDirt), "crops off farmland stay");
    }

    @Test
    void followerWithNoSeedsReplantsFromTheHarvestItself() {
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        CropBlock carrots = (CropBlock) Blocks.CARROTS;
        BlockPos ripeWheat = crop(2, 1, Blocks.FARMLAND, wheat, wheat.getMaxAge());
        BlockPos ripeCarrots = crop(2, -1, Blocks.FARMLAND, carrots, carrots.getMaxAge());
        // No seeds in hand or storage, so replanting must use the harvest.
        Mannequin npc = mannequin(1.5, 0, Items.IRON_HOE);
        menu(npc, "Follow");
        menu(npc, "Farm: off");

        tickUntil(100, () -> age(ripeWheat) == 0 && age(ripeCarrots) == 0);
        assertEquals(1, stored(npc, Items.WHEAT));
        // One carrot went back into the ground, so at least one is left in storage.
        assertTrue(stored(npc, Items.CARROT) >= 1, "the other carrots are kept");
    }

    @Test
    void aCropItCannotReachIsGivenUpForTheNextOne() {
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        BlockPos walledIn = crop(3, 0, Blocks.FARMLAND, wheat, wheat.getMaxAge());
        // Bedrock on all eight neighbours, at the crop's level and one above, walls the crop in.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    level.setBlock(walledIn.offset(dx, 0, dz), Blocks.BEDROCK.defaultBlockState(), 3);
                    level.setBlock(walledIn.offset(dx, 1, dz), Blocks.BEDROCK.defaultBlockState(), 3);
                }
            }
        }
        BlockPos open = crop(-5, 0, Blocks.FARMLAND, wheat, wheat.getMaxAge());
        // The NPC starts on the west side, toward the open crop at -5.
        Mannequin npc = mannequin(-1.5, 0, Items.IRON_HOE);
        menu(npc, "Follow");
        menu(npc, "Farm: off");

        // Up to 400 ticks, enough time to give up on the walled-in crop and then harvest the open
        // one.
        tickUntil(400, () -> age(open) == 0);
        // The walled-in crop is still ripe and untouched.
        assertEquals(wheat.getMaxAge(), age(walledIn));
    }
}
