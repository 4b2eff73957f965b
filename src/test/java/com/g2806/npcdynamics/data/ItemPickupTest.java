/*
 * Checks that a mannequin stores items dropped beside it when a player is near, and leaves them
 * lying when the player is 100 blocks away, beyond the 64-block range.
 */
package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ItemPickupTest extends DataTestBase {

    private ItemEntity dropNextTo(Mannequin npc) {
        // 0.8 blocks east is close enough for the mannequin to take the bread on the next tick.
        ItemEntity bread = new ItemEntity(level, npc.getX() + 0.8, npc.getY(), npc.getZ(), new ItemStack(Items.BREAD, 5));
        level.addFreshEntity(bread);
        return bread;
    }

    @Test
    void itemsNextToAnNpcNearAPlayerGoIntoItsStorage() {
        Mannequin npc = mannequin(2, 0);
        ItemEntity bread = dropNextTo(npc);

        tick(1);

        assertTrue(bread.isRemoved());
        ItemStack stored = storageSlot(npc, 0);
        assertEquals(Items.BREAD, stored.getItem());
        // The whole stack of 5 arrives in the first storage slot.
        assertEquals(5, stored.getCount());
    }

    @Test
    void npcWithNoPlayerWithin64BlocksLeavesItemsLying() {
        Mannequin npc = mannequin(2, 0);
        BlockPos far = origin.offset(0, 0, 100);
        floor(far, 1, Blocks.STONE.defaultBlockState());
        // A one-block stone floor 100 blocks away gives the player somewhere to stand outside the
        // 64-block range.
        player.teleportTo(far.getX() + 0.5, far.getY() + 1, far.getZ() + 0.5);
        ItemEntity bread = dropNextTo(npc);

        tick(5);

        assertFalse(bread.isRemoved());
    }
}
