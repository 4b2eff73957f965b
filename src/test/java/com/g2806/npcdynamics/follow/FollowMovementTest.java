/*
 * Checks how followers move after the player: joining from the menu, climbing a step or a double
 * slab, sprinting when far away, being teleported when left behind, trailing in join order, and
 * stopping on stay. Helpers build mannequins with chosen ids, measure distance on the ground
 * plane, and wall a follower into a bedrock pen that only a teleport can get it out of.
 */
package com.g2806.npcdynamics.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.client.ui.NPCMenuScreen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.Test;

class FollowMovementTest extends FollowTestBase {

    Mannequin withId(long id, double dx, double dz) {
        Mannequin m = Mannequin.create(EntityType.MANNEQUIN, level);
        // An id of (0, id) lets a test choose how the followers' ids sort.
        m.setUUID(new UUID(0, id));
        m.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5 + dz);
        level.addFreshEntity(m);
        return m;
    }

    static double flat(Entity a, Entity b) {
        // Only horizontal distance counts, so the height gained on steps and in jumps does not
        // distort the checks.
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /** A stone strip eastwards from the area and a follower in a two-high bedrock pen (no digging out) at the origin. */
    Mannequin pennedFollower() {
        for (int x = -12; x <= 60; x++) {
            for (int z = -2; z <= 2; z++) {
                stone(x, 0, z);
            }
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The eight blocks around the centre, two high, leave only the centre column open.
                if (x != 0 || z != 0) {
                    level.setBlock(origin.offset(x, 1, z), Blocks.BEDROCK.defaultBlockState(), 3);
                    level.setBlock(origin.offset(x, 2, z), Blocks.BEDROCK.defaultBlockState(), 3);
                }
            }
        }
        return follower(0, 0);
    }

    @Test
    void followerToldFromTheMenuWalksAfterThePlayerAndStaysNear() {
        Mannequin m = mannequin(-3, 0);
        input.interact(m);
        tick(2);
        assertScreen(NPCMenuScreen.class, client);
        press(lang("npcdynamics.menu.action.follow"));
        assertEquals(lang("npcdynamics.message.following"), lastActionBar());

        walk(0.2, 50);
        tick(40);
        assertTrue(m.getX() > origin.getX() + 6, "walked after the player: " + m.getX());
        assertTrue(flat(m, player) <= 2.2, "stays near: " + flat(m, player));
    }

    @Test
    void followerJumpsOntoAOneBlockStep() {
        for (int x = 3; x <= 10; x++) {
            for (int z = -2; z <= 2; z++) {
                stone(x, 1, z);
            }
        }
        Mannequin m = follower(-2, 0);
        walk(0.25, 9);
        // The player is lifted one block and moved 0.5 east onto the step, so the follower has to
        // climb to keep up.
        player.teleportTo(player.getX() + 0.5, player.getY() + 1, player.getZ());
        walk(0.25, 16);
        // Standing on the ground at least 2 blocks above the origin means the follower is on top
        // of the one-high step.
        tickUntil(60, () -> m.onGround() && m.getY() >= origin.getY() + 2);
        assertTrue(m.getX() > origin.getX() + 3, "on the step: " + m.getX());
    }

    @Test
    void followerJumpsOverADoubleSlab() {
        for (int z = -2; z <= 2; z++) {
            // A double slab is a full block, so the 5-wide row at x 2 must be jumped for the
            // follower to pass x 3.5.
            level.setBlock(origin.offset(2, 1, z), Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE), 3);
        }
        Mannequin m = follower(-1, 0);
        walk(0.25, 24);
        tickUntil(60, () -> m.getX() > origin.getX() + 3.5);
    }

    @Test
    void followerSprintsWhenFarAndWalksWhenNear() {
        // Starting 8 blocks behind, the follower sprints on the first tick and walks again once it
        // is within 2.0 blocks.
        Mannequin m = follower(-8, 0);
        tick(1);
        assertTrue(m.isSprinting());
        tickUntil(60, () -> flat(m, player) <= 2.0);
        tick(1);
        assertFalse(m.isSprinting());
    }

    @Test
    void followerLeftMoreThan12BlocksBehindIsTeleportedBehindThePlayer() {
        Mannequin m = pennedFollower();
        walk(0.3, 39);
        // The pen holds the follower while the player is still within 12 blocks; the short second
        // walk goes past that distance and must trigger the teleport.
        assertTrue(m.getX() < origin.getX() + 1, "stuck in the pen within 12 blocks");
        walk(0.3, 3);
        assertTrue(m.getX() > origin.getX() + 10 && flat(m, player) <= 2.5, "teleported behind the player: " + m.getX());
    }

    @Test
    void whileAnAssistIsOnTheTeleportWaitsFor40Blocks() {
        Mannequin m = pennedFollower();
        m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
        // Mining with a pickaxe in hand is an assist, and the assertions below expect the teleport
        // to wait for 40 blocks.
        assertTrue(FollowCommands.cmdToggleMining(game.server, player, m.getUUID()));
        walk(1.0, 39);
        assertTrue(m.getX() < origin.getX() + 1, "stuck in the pen within 40 blocks");
        walk(1.0, 3);
        assertTrue(m.getX() > origin.getX() + 30 && flat(m, player) <= 2.5, "teleported to the player: " + m.getX());
    }

    @Test
    void followersTrailInJoinOrder() {
        // Ids in the reverse of the join order, so the trail cannot come from the order of ids.
        Mannequin first = withId(3, -6, 0);
        Mannequin second = withId(2, -4, 1);
        Mannequin third = withId(1, -2, -1);
        for (Mannequin m : new Mannequin[] {first, second, third}) {
            // The order of the follow commands here sets the join order: first, then second, then
            // third.
            FollowCommands.cmdFollow(player, m.getUUID());
        }
        walk(0.2, 50);
        tick(60);
        assertTrue(flat(first, player) <= 2.2, "first trails the player");
        // Each stops within 1.8 of a point 1.8 short of the one before it.
        assertTrue(flat(second, first) <= 3.6, "second trails the first");
        assertTrue(flat(third, second) <= 3.6, "third trails the second");
        // Along the walk east, x must fall from first to third.
        assertTrue(first.getX() > second.getX() && second.getX() > third.getX(), "a trail in join order");
    }

    @Test
    void stayStopsFollowingWhereTheFollowerWasLeft() {
        Mannequin m = follower(-3, 0);
        walk(0.2, 20);
        tick(20);
        FollowCommands.cmdStay(player, m.getUUID());
        assertEquals(lang("npcdynamics.message.staying"), lastActionBar());
        BlockPos left = m.blockPosition();
        walk(0.2, 30);
        tick(40);
        // The block the follower was told to stay on must be unchanged after the player walks on
        // and 40 ticks pass.
        assertEquals(left, m.blockPosition());
    }
}
