/*
 * Tests mannequin and NPC melee: sword damage and wear until a kill with loot, raising and
 * lowering a shield, the hand swing animation, retaliation against monsters and players, and hits
 * cancelled on peaceful difficulty. Most tests move the player aside and set guard mode so the
 * mannequin attacks a motionless zombie placed ahead of it.
 */
package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MeleeTest extends CombatTestBase {

    @Test
    void aSwordHitDealsOnePlusItsDamageWearsItAndTheMonsterDiesForItsLoot() {
        playerAside();
        Mannequin npc = mannequin(0, 0, Items.IRON_SWORD);
        ItemStack sword = npc.getMainHandItem();
        // Three presses set guard mode; with the player moved aside, the mannequin keeps facing
        // the zombie 4 blocks away on +Z.
        attackMode(npc, 3);
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 4, false);

        tickUntil(60, () -> zombie.getHealth() < 20);
        // The first hit takes 6 health, 20 to 14, and wears the sword by one point.
        assertEquals(14, zombie.getHealth());
        assertEquals(1, sword.getDamageValue());
        tickUntil(100, () -> !zombie.isAlive());
        // Four points of wear mean four hits: 4 × 6 = 24 covers the zombie's 20 health.
        assertEquals(4, sword.getDamageValue());
        // Rotten flesh on the ground near the body shows the zombie dropped its loot.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(2), e -> e.getItem().is(Items.ROTTEN_FLESH)).size() > 0);
    }

    @Test
    void aShieldRaisedForAChargeComesDownWhenTheTargetIsGone() {
        Mannequin npc = mannequin(0, 2, Items.IRON_SWORD);
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        follow(npc);
        attackMode(npc, 1);
        Zombie zombie = mob(EntityType.ZOMBIE, 4, -3, false);

        // The shield must go up within 5 ticks of the charge and come down within 2 ticks of the
        // zombie's death.
        tickUntil(5, npc::isUsingItem);
        zombie.kill(level);
        tickUntil(2, () -> !npc.isUsingItem());
    }

    @Test
    void aMannequinsHandSwingAdvancesEachTick() {
        playerAside();
        Mannequin npc = mannequin(0, 0);
        attackMode(npc, 3);
        mob(EntityType.ZOMBIE, 0, 2, false);

        tickUntil(40, () -> npc.swinging);
        int swingTime = npc.swingTime;
        tick(1);
        // Exactly one tick advances swingTime by exactly one.
        assertEquals(swingTime + 1, npc.swingTime);
        tickUntil(8, () -> !npc.swinging);
    }

    @Test
    void aMannequinStrikesBackAtTheMonsterThatHurtIt() {
        // Creative mode keeps the zombie, which has AI here, from targeting the player.
        player.setGameMode(GameType.CREATIVE);
        Mannequin npc = mannequin(0, 2);
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 6, true);
        tickUntil(200, () -> npc.getHealth() < 20);
        tickUntil(60, () -> zombie.getHealth() < 20);
    }

    @Test
    void noRetaliationOnAPlayerOrOnAMonsterBeyond16Blocks() {
        Mannequin npc = mannequin(-6, 0, Items.IRON_SWORD);
        hold(player, new ItemStack(Items.STICK));
        // A stick hit takes the mannequin from 20 to 19; the player's full health after 40 ticks
        // shows no strike back.
        input.attack(npc);
        assertEquals(19, npc.getHealth());
        tick(40);
        assertEquals(20, player.getHealth());

        Zombie zombie = mob(EntityType.ZOMBIE, 11, 0, false);
        // The damage is credited to a zombie 17 blocks from the mannequin, which must neither be
        // hit nor moved towards.
        npc.hurtServer(level, level.damageSources().mobAttack(zombie), 2);
        Vec3 start = npc.position();
        tick(40);
        assertEquals(20, zombie.getHealth());
        assertTrue(npc.position().distanceTo(start) < 0.5);
    }

    @Test
    void aSummonedNpcStrikesBackAtAPlayerThatHitIt() {
        // A summoned steve NPC is created from the registry and placed 2 blocks ahead of the
        // player.
        Entity steve = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("npc-dynamics", "steve")).create(level, EntitySpawnReason.COMMAND);
        steve.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 2.5);
        assertTrue(level.addFreshEntity(steve));
        input.attack(steve);
        tickUntil(100, () -> player.getHealth() < 20);
    }

    @Test
    void onPeacefulAPlayersHitOnAMannequinIsCancelled() {
        Mannequin npc = mannequin(0, 2);
        game.server.setDifficulty(Difficulty.PEACEFUL);
        input.attack(npc);
        // On peaceful the hit leaves the mannequin at 20; on easy the same hit takes it to 19.
        assertEquals(20, npc.getHealth());

        game.server.setDifficulty(Difficulty.EASY);
        input.attack(npc);
        assertEquals(19, npc.getHealth());
    }
}
