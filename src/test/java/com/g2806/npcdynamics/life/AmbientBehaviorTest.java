/*
 * Game tests of mannequin NPCs acting on their own: wandering, gazing at and hunting animals,
 * fighting or fleeing monsters, returning home, holding still and taming a wolf with a bone. Most
 * tests make a free roamer through LifeTestBase and often wall it in with pen so it stays near the
 * animal. They then spawn mobs at offsets from origin and poll with tickUntil. Limits reach 16000
 * ticks because the test only waits for the behaviour to show up at some point. The menu tests
 * drive the same NPC state through menu button presses instead.
 */
package com.g2806.npcdynamics.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AmbientBehaviorTest extends LifeTestBase {

    /** A three-high stone pen east of the player (x 3..9, z -3..3 inside) keeps a roaming NPC near what it is penned with. */
    private void pen() {
        // Of the 9 by 9 columns from x 2..10 and z -4..4, only the rim gets stone, three blocks
        // high (y 1..3).
        for (int x = 2; x <= 10; x++) {
            for (int z = -4; z <= 4; z++) {
                if (x == 2 || x == 10 || Math.abs(z) == 4) {
                    for (int y = 1; y <= 3; y++) {
                        stone(x, y, z);
                    }
                }
            }
        }
    }

    @Test
    void freeNpcWandersOffItsSpot() {
        Mannequin npc = roamer(0, -6);
        Vec3 start = npc.position();
        // Passes once the NPC has drifted more than 1.5 blocks horizontally from where it was
        // placed.
        tickUntil(2000, () -> npc.position().subtract(start).horizontalDistance() > 1.5);
    }

    @Test
    void freeNpcGazesAtANearbyAnimal() {
        pen();
        Mannequin npc = roamer(4, 0);
        // The player is moved 40 blocks off so the wolf, not the player, is the nearest thing to
        // look at.
        player.teleportTo(player.getX(), player.getY(), player.getZ() + 40);
        Wolf wolf = mob(EntityType.WOLF, 8, 0, false);
        // wrapDegrees folds the yaw difference into -180..180, so 359 against -1 counts as 0. A
        // positive X rotation means looking down at the shorter wolf.
        tickUntil(6000, () -> Math.abs(Mth.wrapDegrees(npc.getYHeadRot() - yawTo(npc, wolf))) < 3 && npc.getXRot() > 5);
    }

    @Test
    void freeNpcHuntsAPigAndLootsItsDrops() {
        pen();
        Mannequin npc = roamer(4, 0);
        Pig pig = mob(EntityType.PIG, 8, 0, false);
        tickUntil(16000, () -> !pig.isAlive() && InventorySystem.hasItem(npc.getUUID(), Items.PORKCHOP));
        // The pig's last attacker must be the NPC itself, not some other cause of death.
        assertSame(npc, pig.getLastHurtByMob());
    }

    @Test
    void freeNpcFightsAMonsterInFrontOfIt() {
        // The zombie stands 6 blocks toward +Z from the NPC, the way an unturned mannequin faces.
        Mannequin npc = roamer(0, -9);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = mob(EntityType.ZOMBIE, 0, -3, false);
        tickUntil(300, () -> !zombie.isAlive());
        assertSame(npc, zombie.getLastHurtByMob());
    }

    @Test
    void outnumberedNpcFleesWhenHealthyAndRaisesItsShieldWhenWeak() {
        // Both NPCs stand at z 2 facing the same three zombies at z 6. Only the weak one, at 5
        // health, gets a shield.
        Mannequin healthy = roamer(-2, 2);
        Mannequin weak = roamer(2, 2);
        weak.setHealth(5);
        weak.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        for (int dx = -1; dx <= 1; dx++) {
            mob(EntityType.ZOMBIE, dx, 6, false);
        }
        double startZ = healthy.getZ();
        // The healthy NPC must back away more than 3 blocks toward -Z within 60 ticks.
        tickUntil(60, () -> healthy.getZ() < startZ - 3);
        assertTrue(weak.isUsingItem() && weak.getUseItem().is(Items.SHIELD));
        // The weak NPC holds its ground within 0.3 of its starting block centre while blocking.
        assertEquals(origin.getZ() + 2.5, weak.getZ(), 0.3);
    }

    @Test
    void freeNpcFarFromItsHomeIsPulledBack() {
        Mannequin npc = mannequin(-6, 0);
        openMenu(npc);
        // Set home records the NPC's current spot, and the NPC is then moved 15 blocks east of it.
        press(lang("npcdynamics.menu.action.set_home"));
        Vec3 home = npc.position();
        npc.teleportTo(home.x + 15, home.y, home.z);
        tickUntil(120, () -> npc.position().distanceTo(home) <= 10);
    }

    @Test
    void npcSetToStayFromTheMenuHoldsStill() {
        Mannequin npc = mannequin(-6, 0);
        openMenu(npc);
        // The button label names the current mode (free), and pressing it switches to stay, as the
        // action bar confirms.
        press(lang("npcdynamics.menu.action.idle_mode", lang("npcdynamics.idle_mode.free")));
        assertEquals(lang("npcdynamics.message.idle_mode", lang("npcdynamics.idle_mode.stay")), lastActionBar());
        player.teleportTo(player.getX() + 6, player.getY(), player.getZ());
        Vec3 start = npc.position();
        // Over 400 ticks the NPC must not move even 0.1 block, even though the player has walked
        // off.
        tick(400);
        assertTrue(npc.position().distanceTo(start) < 0.1, "moved to " + npc.position());
    }

    @Test
    void npcWithABoneTamesAWolfThatThenFightsForIt() {
        pen();
        Mannequin npc = mannequin(5, 0);
        hold(player, new ItemStack(Items.BONE));
        openMenu(npc);
        // The bone goes from the player's hand into the NPC's storage via the gift button.
        press(lang("npcdynamics.menu.action.gift_item"));
        assertTrue(InventorySystem.hasItem(npc.getUUID(), Items.BONE));
        Wolf wolf = mob(EntityType.WOLF, 7, 0, true);

        // A one-element array lets the lambda record a sighting, since captured locals must be
        // effectively final.
        boolean[] crouchedWithBone = {false};
        tickUntil(6000, () -> {
            // At some tick during taming the NPC must be crouching with the bone in its main hand.
            if (NaturalSpawnSystem.isTaming(npc.getUUID()) && npc.isShiftKeyDown() && npc.getMainHandItem().is(Items.BONE)) {
                crouchedWithBone[0] = true;
            }
            return wolf.isTame();
        });
        assertTrue(crouchedWithBone[0]);
        // Taming uses up the bone and makes the NPC the wolf's owner, and within 45 ticks the NPC
        // stops crouching and empties its hand.
        assertFalse(InventorySystem.hasItem(npc.getUUID(), Items.BONE));
        assertEquals(npc.getUUID(), wolf.getOwnerReference().getUUID());
        tickUntil(45, () -> !NaturalSpawnSystem.isTaming(npc.getUUID()));
        assertFalse(npc.isShiftKeyDown());
        assertTrue(npc.getMainHandItem().isEmpty());

        Zombie zombie = mob(EntityType.ZOMBIE, 8, 2, false);
        // One point of zombie damage to the NPC must make its wolf target that zombie within 5
        // ticks.
        npc.hurtServer(level, level.damageSources().mobAttack(zombie), 1);
        tickUntil(5, () -> wolf.getTarget() == zombie);
    }

    @Test
    void npcKilledWhileTamingFreesTheWolfAndDropsItsOwnWeapon() {
        pen();
        Mannequin npc = mannequin(5, 0, Items.IRON_SWORD);
        // The bone is put straight into storage, and the menu is opened and closed to make the NPC
        // a free roamer like roamer does.
        InventorySystem.getStorage(npc.getUUID()).addItem(new ItemStack(Items.BONE));
        openMenu(npc);
        client.setScreen(null);
        Wolf wolf = mob(EntityType.WOLF, 7, 0, true);
        tickUntil(6000, () -> NaturalSpawnSystem.isTaming(npc.getUUID()));
        // While taming is under way the wolf's AI is switched off.
        assertTrue(wolf.isNoAi());

        // Killing the NPC mid-taming must end the taming and give the wolf its AI back within one
        // tick. The sword it held must lie within 2 blocks of its body.
        npc.kill(level);
        tick(1);
        assertFalse(NaturalSpawnSystem.isTaming(npc.getUUID()));
        assertFalse(wolf.isNoAi(), "the wolf moves again");
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, npc.getBoundingBox().inflate(2)).stream().anyMatch(e -> e.getItem().is(Items.IRON_SWORD)));
    }
}
