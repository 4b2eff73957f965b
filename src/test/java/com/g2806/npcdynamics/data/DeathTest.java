/*
 * Checks what a mannequin leaves behind when it is killed. The mannequin gets full gear, bread
 * gifted into storage, an idle-mode change and 10 experience. After its death the test counts the
 * item entities and experience orbs nearby. It also reads the mannequin's experience, storage and
 * idle mode back from their systems by its id.
 */
package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.follow.experience.ExperienceSystem;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class DeathTest extends DataTestBase {

    @Test
    void deadNpcDropsItsEquipmentStorageAndExperienceAndLosesItsState() {
        Mannequin npc = mannequin(2, 0);
        List<EquipmentSlot> slots = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        List<Item> gear = List.of(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS, Items.IRON_SWORD, Items.SHIELD);
        // Slot i receives gear item i, so the two lists must stay in the same order.
        for (int i = 0; i < slots.size(); i++) {
            npc.setItemSlot(slots.get(i), new ItemStack(gear.get(i)));
        }
        hold(player, new ItemStack(Items.BREAD, 5));
        menu(npc, lang("npcdynamics.menu.action.gift_item"));
        menu(npc, idleButton("free"));
        // The orb is awarded at the mannequin's feet and absorbed on the next tick, so the orbs
        // found after the death come from the mannequin itself.
        ExperienceOrb.award(level, npc.position(), 10);
        tick(1);
        UUID id = npc.getUUID();

        npc.kill(level);
        // The body stays 20 ticks and the drops can be picked up after 10: they must outlast it.
        tick(25);

        AABB around = new AABB(origin).inflate(6);
        List<Item> dropped = level.getEntitiesOfClass(ItemEntity.class, around).stream().map(e -> e.getItem().getItem()).toList();
        List<Item> expected = new ArrayList<>(gear);
        expected.add(Items.BREAD);
        // The set comparison checks which items fell, and the size check makes sure each fell only
        // once: 6 gear pieces plus one bread stack make 7 entities.
        assertEquals(Set.copyOf(expected), Set.copyOf(dropped));
        assertEquals(expected.size(), dropped.size());
        // All 10 absorbed experience returns as orbs, and the mannequin's own record drops to 0.
        assertEquals(10, level.getEntitiesOfClass(ExperienceOrb.class, around).stream().mapToInt(ExperienceOrb::getValue).sum());
        slots.forEach(slot -> assertTrue(npc.getItemBySlot(slot).isEmpty(), slot::toString));
        assertEquals(0, ExperienceSystem.getExperience(id));
        assertFalse(InventorySystem.hasItem(id, Items.BREAD));
        assertEquals(PersistentIdleSystem.IdleMode.FREE, PersistentIdleSystem.getMode(id));
    }

    @Test
    void aDeadFollowerLeavesItsSwordAndStorageOnTheGround() {
        Mannequin npc = mannequin(2, 0, Items.IRON_SWORD);
        hold(player, new ItemStack(Items.COBBLESTONE, 10));
        menu(npc, lang("npcdynamics.menu.action.gift_item"));
        menu(npc, lang("npcdynamics.menu.action.follow"));
        tick(1);

        npc.kill(level);
        // By 30 ticks the body is gone, so the mannequin must be removed and only its drops
        // remain.
        tick(30);

        assertTrue(npc.isRemoved());
        List<Item> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(origin).inflate(6)).stream().map(e -> e.getItem().getItem()).toList();
        // Following changes nothing about the drops: only the held sword and the gifted
        // cobblestone lie around.
        assertEquals(Set.of(Items.IRON_SWORD, Items.COBBLESTONE), Set.copyOf(dropped));
    }
}
