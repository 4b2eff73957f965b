/*
 * Game tests of mannequin poses: crouching back at a player's quick sneaks, turning head and body
 * toward a near player, sleeping in a free bed at night, and a follower crouching with its
 * sneaking player or swimming under water. sneakAndCountCrouches drives the player's sneak key
 * tick by tick and counts rising edges of the CROUCHING pose. The other tests set up blocks, time
 * of day or follow mode and then assert on poses, rotations and bed state.
 */
package com.g2806.npcdynamics.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.Test;

class PoseBehaviorTest extends LifeTestBase {

    /** Sneaks (rising edges) the given number of times, the given ticks apart, counting the mannequin's crouches meanwhile and for 80 ticks after. */
    private int sneakAndCountCrouches(Mannequin npc, int times, int gap) {
        tick(100); // sneaks of earlier tests fall out of the window
        int crouches = 0;
        boolean was = false;
        // Sneak is held only on ticks that are multiples of gap and below times × gap, so each
        // sneak is a one-tick press. With 3 and 10 that is ticks 0, 10 and 20 over a 110-tick
        // loop.
        for (int t = 0; t < times * gap + 80; t++) {
            player.setShiftKeyDown(t < times * gap && t % gap == 0);
            tick(1);
            boolean now = npc.getPose() == Pose.CROUCHING;
            // Only a change from not crouching to crouching counts, so a crouch lasting many ticks
            // adds one.
            if (now && !was) {
                crouches++;
            }
            was = now;
        }
        return crouches;
    }

    @Test
    void threeQuickSneaksAtAMannequinGetThreeCrouchesBack() {
        Mannequin npc = mannequin(0, 3);
        assertEquals(3, sneakAndCountCrouches(npc, 3, 10));
    }

    @Test
    void sneaksSpreadOverMoreThan100TicksGetNoGreeting() {
        Mannequin npc = mannequin(0, 3);
        // Presses at ticks 0, 60 and 120 span more than 100 ticks, so none of them yields a
        // crouch.
        assertEquals(0, sneakAndCountCrouches(npc, 3, 60));
    }

    @Test
    void idleMannequinTurnsHeadToANearPlayerAndBodyOnlyPast25Degrees() {
        Mannequin behind = mannequin(0, 4);
        Mannequin ahead = mannequin(0, -4);
        ahead.setYBodyRot(20);
        Mannequin far = mannequin(0, 10);
        tick(1);
        // The NPC 4 blocks toward +Z must turn to yaw 180 to face the player. That is 180 degrees
        // from its body, past 25, so the body turns too.
        assertEquals(0, Mth.wrapDegrees(behind.getYHeadRot() - 180), 1e-3);
        assertEquals(0, Mth.wrapDegrees(behind.yBodyRot - 180), 1e-3);
        // The NPC at z -4 faces the player at yaw 0, only 20 degrees from its body, so the head
        // turns and the body stays at 20.
        assertEquals(0, ahead.getYHeadRot(), 1e-3);
        assertEquals(20, ahead.yBodyRot, 1e-3);
        // Ten blocks away is too far to react, so the head stays at 0.
        assertEquals(0, far.getYHeadRot(), 1e-3);
    }

    @Test
    void atNightAMannequinSleepsInTheNearestFreeBedAndGetsUpByDay() {
        BlockPos head = origin.offset(5, 1, 0);
        // The bed is set as two blocks facing east: the head at x 5 and the foot just west of it.
        level.setBlock(head, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD).setValue(BedBlock.FACING, Direction.EAST), 3);
        level.setBlock(head.west(), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST), 3);
        Mannequin sleeper = mannequin(-2, 2);
        Mannequin second = mannequin(-3, -2);
        // Day time 14000 is night.
        level.setDayTime(14000);
        // The sleeper at (-2, 2) is about 7.3 blocks from the head, while the second NPC at (-3,
        // -2) is about 8.2. The nearer one takes the bed and the other finds no free bed.
        tickUntil(200, sleeper::isSleeping);
        assertTrue(level.getBlockState(head).getValue(BedBlock.OCCUPIED));
        tick(100);
        assertFalse(second.isSleeping());

        level.setDayTime(1000);
        // Setting day time 1000 gets the sleeper up within one tick, and the bed is freed.
        tick(1);
        assertFalse(sleeper.isSleeping());
        assertEquals(Pose.STANDING, sleeper.getPose());
        assertFalse(level.getBlockState(head).getValue(BedBlock.OCCUPIED));
    }

    @Test
    void followerCrouchesWhileItsPlayerSneaksNearAndSwimsWithItsHeadUnderWater() {
        Mannequin npc = mannequin(2, 0);
        openMenu(npc);
        press(lang("npcdynamics.menu.action.follow"));
        player.setShiftKeyDown(true);
        // The number tickUntil returns must be at least 39, so the follower does not crouch the
        // moment its player sneaks.
        assertTrue(tickUntil(60, () -> npc.getPose() == Pose.CROUCHING) >= 39);
        player.setShiftKeyDown(false);
        tickUntil(25, () -> npc.getPose() == Pose.STANDING);

        BlockPos at = npc.blockPosition();
        // A 3 by 3 by 3 block of water around the NPC puts its head under.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    level.setBlock(at.offset(dx, dy, dz), Blocks.WATER.defaultBlockState(), 3);
                }
            }
        }
        tickUntil(5, () -> npc.getPose() == Pose.SWIMMING && npc.isUnderWater());
    }
}
