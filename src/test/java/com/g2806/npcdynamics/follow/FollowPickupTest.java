/*
 * Checks what a follower gathers and places while following. It sets torches in the dark from its
 * off hand or its storage, picks up items, arrows and experience, and takes a sword into an empty
 * main hand. A final test checks that FollowAssignments drops a follower whose player leaves or
 * which is removed. add puts any entity dz blocks south of a mannequin before spawning it.
 */
package com.g2806.npcdynamics.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FollowPickupTest extends FollowTestBase {

    <T extends Entity> T add(T entity, Mannequin near, double dz) {
        // The position is set before addFreshEntity so that the entity appears beside the follower
        // on its first tick.
        entity.setPos(near.getX(), near.getY(), near.getZ() + dz);
        level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void torchFromTheOffHandIsPlacedInTheDarkEvery80Ticks() {
        Mannequin m = follower(-1, 0);
        m.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TORCH, 2));
        tickUntil(80, () -> m.getOffhandItem().getCount() == 1);
        assertTrue(level.getBlockState(m.blockPosition()).is(Blocks.TORCH));
        // first holds the server tick at which the first torch went down.
        int first = game.server.getTickCount();
        walk(0.3, 37);
        tickUntil(80, () -> m.getOffhandItem().isEmpty());
        // The second torch comes exactly 80 ticks after the first, so the walk in between does not
        // shift the interval.
        assertEquals(first + 80, game.server.getTickCount());
        assertTrue(level.getBlockState(m.blockPosition()).is(Blocks.TORCH));
    }

    @Test
    void torchFromStorageOnlyWhereBlockLightIsBelow7() {
        // A torch 7 blocks west of the follower's start at x -1 gives block light of 14 minus 7,
        // which is 7, at its feet.
        level.setBlock(origin.offset(-8, 1, 0), Blocks.TORCH.defaultBlockState(), 3);
        Mannequin m = follower(-1, 0);
        storage(m).addItem(new ItemStack(Items.TORCH, 2));
        tick(81);
        // At light 7, which is not below 7, both stored torches remain after 81 ticks.
        assertEquals(2, stored(m, Items.TORCH), "block light 7 at its feet: no torch");
        walk(0.3, 37);
        tickUntil(80, () -> stored(m, Items.TORCH) == 1);
        // The torch may land anywhere along the stretch from x 0 to x 12 that the follower walks.
        assertTrue(java.util.stream.IntStream.rangeClosed(0, 12).anyMatch(x -> level.getBlockState(origin.offset(x, 1, 0)).is(Blocks.TORCH)),
            "placed on its way");
    }

    @Test
    void itemsAfterTheirPickupDelayAndPickableArrowsGoIntoStorage() {
        Mannequin m = follower(-1, 0);
        ItemEntity item = add(new ItemEntity(level, 0, 0, 0, new ItemStack(Items.COBBLESTONE, 5)), m, 0.8);
        // The default pickup delay of 10 ticks keeps the cobblestone on the ground through the
        // first tick.
        item.setDefaultPickUpDelay();
        Arrow shot = add(new Arrow(level, player, new ItemStack(Items.ARROW), null), m, 1.5);
        // An arrow made without a shooter may not be picked up by players, while the player's own
        // arrow may.
        Arrow dispensed = add(new Arrow(level, 0, 0, 0, new ItemStack(Items.ARROW), null), m, -1.5);
        tick(1);
        assertTrue(shot.isRemoved());
        assertFalse(dispensed.isRemoved(), "an arrow players may not pick up stays");
        assertEquals(1, stored(m, Items.ARROW));
        assertFalse(item.isRemoved(), "pickup delay");
        tick(10);
        assertTrue(item.isRemoved());
        // After 11 ticks in all the delay has passed, and all 5 cobblestone are in storage.
        assertEquals(5, stored(m, Items.COBBLESTONE));
    }

    @Test
    void experienceOrbsAreAbsorbedAndShownInTheMenu() {
        Mannequin m = follower(-1, 0);
        ExperienceOrb orb = add(new ExperienceOrb(level, 0, 0, 0, 7), m, 0.5);
        tick(1);
        assertTrue(orb.isRemoved());
        input.interact(m);
        tick(2);
        assertTrue(labels().contains(lang("npcdynamics.menu.experience", 7)), () -> labels().toString());
    }

    @Test
    void swordOnTheGroundGoesIntoAnEmptyMainHandOnly() {
        Mannequin m = follower(-1, 0);
        add(new ItemEntity(level, 0, 0, 0, new ItemStack(Items.IRON_SWORD)), m, 0.8);
        tick(1);
        assertTrue(m.getMainHandItem().is(Items.IRON_SWORD));
        add(new ItemEntity(level, 0, 0, 0, new ItemStack(Items.DIAMOND_SWORD)), m, 0.8);
        tick(1);
        assertTrue(m.getMainHandItem().is(Items.IRON_SWORD));
        assertEquals(1, stored(m, Items.DIAMOND_SWORD), "the second one goes into storage");
    }

    @Test
    void followerIsDroppedWhenItsPlayerLeavesOrItIsRemoved() {
        ServerPlayer alex = game.joinPlayer("Alex");
        alex.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 3.5);
        Mannequin alexs = mannequin(0, 5);
        FollowCommands.cmdFollow(alex, alexs.getUUID());
        Mannequin removed = follower(-1, 0);
        tick(1);
        assertTrue(FollowAssignments.hasFollowTarget(alexs.getUUID()) && FollowAssignments.hasFollowTarget(removed.getUUID()));
        // Removing Alex from the player list counts as leaving, and one tick later both
        // assignments must be cleared.
        game.server.getPlayerList().remove(alex);
        removed.discard();
        tick(1);
        assertFalse(FollowAssignments.hasFollowTarget(alexs.getUUID()), "its player left");
        assertFalse(FollowAssignments.hasFollowTarget(removed.getUUID()), "it was removed");
    }
}
