/*
 * Checks how a mannequin fights with a bow, a crossbow and a trident. Four of the five tests move
 * the player aside and set a guard at (0, -5) through guardFacing, with a zombie straight ahead of
 * it. Each test ticks until the zombie is hurt, then checks the ammunition used, the weapon's wear
 * and where the weapon ends up.
 */
package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RangedTest extends CombatTestBase {

    /** A guard at (0, -5) with the weapon, and a still zombie the given distance in front of it. */
    private Zombie guardFacing(Mannequin npc, double distance) {
        attackMode(npc, 3);
        // The zombie's z is the guard's -5 plus the distance, so a distance of 10 puts it at z 5.
        return mob(EntityType.ZOMBIE, 0, -5 + distance, false);
    }

    @Test
    void aBowmanDrawsAndShootsArrowsFromItsOffHand() {
        playerAside();
        Mannequin npc = mannequin(0, -5, Items.BOW);
        ItemStack arrows = new ItemStack(Items.ARROW, 8);
        npc.setItemSlot(EquipmentSlot.OFFHAND, arrows);
        Zombie zombie = guardFacing(npc, 10);

        tickUntil(60, () -> zombie.getHealth() < 20);
        // One shot spends one arrow from the off-hand stack of 8, leaving 7, and costs the bow one
        // point of durability.
        assertEquals(7, arrows.getCount());
        assertEquals(1, npc.getMainHandItem().getDamageValue());
    }

    @Test
    void aBowmanBacksAwayFromAMonsterCloserThanFiveBlocks() {
        playerAside();
        Mannequin npc = mannequin(0, -5, Items.BOW);
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.ARROW, 8));
        // At a distance of 3 the zombie starts inside five blocks, so the bowman must open the gap
        // to more than 4.9 within 30 ticks.
        Zombie zombie = guardFacing(npc, 3);

        tick(30);
        assertTrue(npc.distanceTo(zombie) > 4.9, "distance " + npc.distanceTo(zombie));
    }

    @Test
    void aCrossbowIsChargedFromStorageThenShoots() {
        playerAside();
        Mannequin npc = mannequin(0, -5, Items.CROSSBOW);
        SimpleContainer storage = storage(npc);
        storage.addItem(new ItemStack(Items.ARROW, 4));
        ItemStack crossbow = npc.getMainHandItem();
        Zombie zombie = guardFacing(npc, 10);

        tickUntil(40, () -> CrossbowItem.isCharged(crossbow));
        // Charging takes one arrow from the first storage slot, 4 down to 3, and the zombie must
        // still be at full health because charging fires nothing.
        assertEquals(3, storage.getItem(0).getCount());
        assertEquals(20, zombie.getHealth());
        tickUntil(20, () -> zombie.getHealth() < 20);
        // Firing spends the loaded arrow, so the crossbow is no longer charged.
        assertFalse(CrossbowItem.isCharged(crossbow));
    }

    @Test
    void aTridentIsThrownAndHurtsTheTarget() {
        playerAside();
        Mannequin npc = mannequin(0, -5, Items.TRIDENT);
        Zombie zombie = guardFacing(npc, 8);

        tickUntil(40, () -> zombie.getHealth() < 20);
        // The thrown trident takes the zombie from 20 to 12 health, which is 8 damage, and exactly
        // one thrown trident lies within 12 blocks of the guard.
        assertEquals(12, zombie.getHealth());
        assertEquals(1, level.getEntitiesOfClass(ThrownTrident.class, npc.getBoundingBox().inflate(12), e -> true).size());
    }

    @Test
    void aDefendingFollowerKeepsItsTridentInHandWhenItThrows() {
        Mannequin npc = mannequin(0, 2, Items.TRIDENT);
        follow(npc);
        attackMode(npc, 1);
        Zombie zombie = mob(EntityType.ZOMBIE, 4, -3, false);

        tickUntil(60, () -> zombie.getHealth() < 20);
        // Throwing must not cost the defending follower its weapon, so a trident is still in its
        // main hand once the zombie is hurt.
        assertTrue(npc.getMainHandItem().is(Items.TRIDENT));
    }
}
