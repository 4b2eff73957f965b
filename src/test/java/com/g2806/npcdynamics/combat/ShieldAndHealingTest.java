/*
 * Checks the mannequin's off-hand shield and its hunger-based healing. A hit turns the mannequin
 * toward the attacker and raises the shield, which blocks the next hit and comes down about 60
 * ticks later. Damage lowers hunger, and the menu shows hunger as a percentage. HealingSystem
 * reports hunger and eating for each id, and these decide whether a hurt follower regenerates on
 * its own or eats bread. When it eats, it swaps the bread into its main hand and takes its weapon
 * back afterwards.
 */
package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ShieldAndHealingTest extends CombatTestBase {

    @Test
    void aHurtMannequinTurnsToTheAttackerRaisesItsShieldWhichBlocksAndLowersIt60TicksLater() {
        Mannequin npc = mannequin(0, 2);
        npc.setYBodyRot(0);
        ItemStack shield = new ItemStack(Items.SHIELD);
        npc.setItemSlot(EquipmentSlot.OFFHAND, shield);

        input.attack(npc);
        // An unarmed hit takes 1 of the 20 health, and the shield is already up with no tick in
        // between.
        assertEquals(19, npc.getHealth());
        assertSame(shield, npc.getUseItem());
        // Turning to face the attacker from a body yaw of 0 can read as 180 or -180, hence the
        // absolute value.
        assertEquals(180, Math.abs(npc.yBodyRot), 0.01);

        tick(12);
        input.attack(npc);
        // The second hit lands on the raised shield, so health stays at 19 and the shield takes 1
        // point of wear instead.
        assertEquals(19, npc.getHealth());
        assertEquals(1, shield.getDamageValue());

        // The shield is still up 58 ticks (12 plus 46) after the first hit and must come down
        // within the next 4 ticks.
        tick(46);
        assertTrue(npc.isUsingItem());
        tickUntil(4, () -> !npc.isUsingItem());
    }

    @Test
    void aGuardWhoseTargetDiesWhileItChargesLowersItsShield() {
        playerAside();
        Mannequin npc = mannequin(0, -4, Items.IRON_SWORD);
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        attackMode(npc, 3);
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 4, false);

        // The guard raises its shield as it closes on the zombie, and killing the zombie
        // mid-charge must lower the shield within 3 ticks.
        tickUntil(5, npc::isUsingItem);
        zombie.kill(level);
        tickUntil(3, () -> !npc.isUsingItem());
    }

    @Test
    void damageLowersHungerShownInTheMenu() {
        Mannequin npc = mannequin(0, 2);
        hold(player, new ItemStack(Items.IRON_SWORD));
        input.attack(npc);
        assertEquals(14, npc.getHealth());

        input.interact(npc);
        tick(2);
        // The menu shows 85%, which is 17 on the scale where a hunger of 10 reads as 50%.
        assertTrue(labels().contains(lang("npcdynamics.menu.hunger", "85%")), labels().toString());
    }

    @Test
    void aFollowerWithHungerOf14OrMoreRegeneratesButDoesNotEat() {
        Mannequin npc = mannequin(0, 2);
        ItemStack bread = new ItemStack(Items.BREAD, 2);
        npc.setItemSlot(EquipmentSlot.OFFHAND, bread);
        follow(npc);
        hold(player, new ItemStack(Items.IRON_SWORD));
        input.attack(npc);

        tick(90);
        // Over 90 ticks health climbs from 14 to 16 while hunger ends at 16.5, still at 14 or
        // more, so both breads stay uneaten.
        assertEquals(16, npc.getHealth());
        assertEquals(16.5F, HealingSystem.getHunger(npc.getUUID()));
        assertEquals(2, bread.getCount());
    }

    @Test
    void aHungryHurtFollowerEatsFoodFromItsOffHandAndTakesItsWeaponBack() {
        Mannequin npc = mannequin(0, 2, Items.IRON_SWORD);
        UUID id = npc.getUUID();
        ItemStack bread = new ItemStack(Items.BREAD, 2);
        npc.setItemSlot(EquipmentSlot.OFFHAND, bread);
        follow(npc);
        hold(player, new ItemStack(Items.DIAMOND_SWORD));
        input.attack(npc);
        tick(12);
        input.attack(npc);

        // Two diamond sword hits push hunger below 14, so eating starts and moves one of the 2
        // off-hand breads into the main hand.
        tickUntil(5, () -> HealingSystem.isEating(id));
        assertTrue(npc.getMainHandItem().is(Items.BREAD));
        assertEquals(1, bread.getCount());
        float hunger = HealingSystem.getHunger(id);
        assertTrue(hunger < 14, "hunger " + hunger);
        tickUntil(40, () -> !HealingSystem.isEating(id));
        // Finishing the bread adds exactly 5 to the hunger read when eating began, and the iron
        // sword then returns to the main hand.
        assertEquals(hunger + 5, HealingSystem.getHunger(id));
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD));
    }

    /** A follower with a sword and bread in storage, hit twice by the player: hurt, hunger below 14. */
    private Mannequin hurtHungryFollower(ItemStack offHand) {
        Mannequin npc = mannequin(0, 2, Items.IRON_SWORD);
        npc.setItemSlot(EquipmentSlot.OFFHAND, offHand);
        hold(player, new ItemStack(Items.BREAD));
        menu(npc, lang("npcdynamics.menu.action.gift_item"));
        follow(npc);
        hold(player, new ItemStack(Items.DIAMOND_SWORD));
        input.attack(npc);
        tick(12);
        input.attack(npc);
        return npc;
    }

    @Test
    void aHungryHurtFollowerWithItsShieldRaisedLowersItAndEats() {
        Mannequin npc = hurtHungryFollower(new ItemStack(Items.SHIELD));
        // The shield raised by the hits must come down so that the bread can be used within 5
        // ticks.
        tickUntil(5, () -> npc.getUseItem().is(Items.BREAD));
    }

    @Test
    void stayWhileEatingKeepsTheWeapon() {
        Mannequin npc = hurtHungryFollower(ItemStack.EMPTY);
        tickUntil(5, () -> HealingSystem.isEating(npc.getUUID()));
        // Telling the follower to stay in the middle of a meal must still end with the iron sword
        // back in its main hand.
        menu(npc, lang("npcdynamics.menu.action.stay"));
        tickUntil(40, () -> !HealingSystem.isEating(npc.getUUID()));
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD));
    }
}
