/*
 * Tests an NPC's home, which is set and used through its menu. setHomeHere presses the set-home
 * entry, requires the confirmation message and returns the NPC's position at that moment, which
 * each test keeps as its target. One test expects the NPC to cross water and climb back to that
 * exact spot and facing. The other expects farming to wait until a home exists and then to happen
 * around it.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** An NPC's home: going back to it from the menu, and farming around it. */
class HomeTest extends WorkAssists {

    private Vec3 setHomeHere(Mannequin npc) {
        menu(npc, "Set home");
        assertMessage("npcdynamics.message.home_set");
        return npc.position();
    }

    @Test
    void goHomeWalksUpAStepAndSwimsAcrossWaterToTheStoredSpotAndFacing() {
        // Two blocks of water over a stone floor, across x offsets -7 to -2, form the pool the way
        // home has to cross.
        for (int dx = -7; dx <= -2; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                level.setBlock(origin.offset(dx, 0, dz), Blocks.WATER.defaultBlockState(), 3);
                level.setBlock(origin.offset(dx, -1, dz), Blocks.WATER.defaultBlockState(), 3);
                level.setBlock(origin.offset(dx, -2, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        for (int dx = 3; dx <= 8; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                stone(dx, 1, dz);
            }
        }
        // Out of gaze range of the home, so nothing turns the NPC after it arrives.
        player.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 11.5);
        Mannequin npc = mannequin(5, 0);
        // The NPC is raised to origin height plus two, one block above the start point used later,
        // so the way home ends with a climb.
        npc.teleportTo(npc.getX(), origin.getY() + 2, npc.getZ());
        npc.setYRot(90);
        npc.setYBodyRot(90);
        npc.setYHeadRot(90);
        tick(1);
        Vec3 home = setHomeHere(npc);

        // The x offset of -9.5 lies past the pool's far edge at -7.
        npc.teleportTo(origin.getX() - 9.5, origin.getY() + 1, origin.getZ() + 0.5);
        menu(npc, "Go home");
        assertMessage("npcdynamics.message.going_home");
        // This is a one-element array because the lambda cannot assign a captured local.
        boolean[] swam = {false};
        tickUntil(600, () -> {
            // The |= keeps the flag set once any tick finds the NPC in water.
            swam[0] |= npc.isInWater();
            // The match is exact, so the NPC must stop on the stored point itself and not merely
            // near it.
            return npc.position().equals(home);
        });
        assertTrue(swam[0], "the way home crosses the water");
        // The yaw and head yaw set to 90 before the home was stored must be restored to within
        // 1e-4 degrees.
        assertEquals(90, npc.getYRot(), 1e-4);
        assertEquals(90, npc.getYHeadRot(), 1e-4);
    }

    @Test
    void homeFarmerHarvestsAroundItsHomeAndWalksBack() {
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        BlockPos crop = origin.offset(-4, 1, 4);
        level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        level.setBlock(crop, wheat.getStateForAge(wheat.getMaxAge()), 3);
        Mannequin npc = mannequin(-4, 0, Items.IRON_HOE);
        storage(npc).setItem(0, new ItemStack(Items.WHEAT_SEEDS, 2));
        menu(npc, "Farm: off");
        tick(40);
        assertEquals(wheat.getMaxAge(), wheat.getAge(level.getBlockState(crop)), "no home, no home farming");

        Vec3 home = setHomeHere(npc);
        // Age 0 on the same spot means the ripe crop was harvested and a fresh one planted.
        tickUntil(200, () -> wheat.getAge(level.getBlockState(crop)) == 0);
        assertEquals(1, stored(npc, Items.WHEAT), "the harvest is kept");
        // The home is the NPC's own start point here, so after farming it has to walk back to
        // within 0.6 blocks.
        tickUntil(200, () -> npc.position().distanceTo(home) <= 0.6);
    }
}
