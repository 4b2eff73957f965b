package com.g2806.npcdynamics.combat;

import com.g2806.npcdynamics.follow.EntityLookup;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Core equipment system for giving items and armor to mannequins.
 */
public final class EquipmentSystem {
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[] {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    private EquipmentSystem() {
    }

    /**
     * Give a hand item to a mannequin.
     * 
     * @param player the player giving the item
     * @param found the target mannequin
     * @return true if the item was delivered successfully
     */
    public static boolean giveHandItem(ServerPlayer player, EntityLookup.FoundEntity found) {
        if (found == null) {
            return false;
        }
        
        ItemStack heldItem = player.getMainHandItem();
        if (heldItem.isEmpty()) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_item_in_hand"), true);
            return false;
        }
        
        // Exactly one item moves per call, whatever the size of the held stack; the rest stays
        // with the player.
        ItemStack single = heldItem.copy();
        single.setCount(1);
        
        if (found.entity().getMainHandItem().isEmpty()) {
            found.entity().setItemSlot(EquipmentSlot.MAINHAND, single);
        } else if (found.entity().getOffhandItem().isEmpty()) {
            found.entity().setItemSlot(EquipmentSlot.OFFHAND, single);
        } else {
            // With both hands occupied, the item is dropped at the mannequin's feet, and the call
            // still counts as delivered and still takes the item from the player.
            found.world().addFreshEntity(
                new ItemEntity(found.world(), found.entity().getX(), found.entity().getY(), 
                    found.entity().getZ(), single)
            );
        }
        
        // The player's stack shrinks only after the single copy has been placed in a hand or
        // dropped.
        heldItem.shrink(1);
        player.sendSystemMessage(Component.translatable("npcdynamics.message.item_delivered"), true);
        return true;
    }

    /**
     * Give armor item to a mannequin.
     * 
     * @param player the player giving the armor
     * @param found the target mannequin
     * @return true if the armor was equipped successfully
     */
    public static boolean giveHandArmor(ServerPlayer player, EntityLookup.FoundEntity found) {
        if (found == null) {
            return false;
        }
        
        ItemStack heldItem = player.getMainHandItem();
        EquipmentSlot slot = guessArmorSlot(heldItem);
        
        if (slot == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.must_hold_armor"), true);
            return false;
        }
        
        ItemStack single = heldItem.copy();
        single.setCount(1);
        
        // The piece already in that slot is dropped as a copy before being replaced, so a swap
        // never destroys armor.
        ItemStack previous = found.entity().getItemBySlot(slot);
        if (!previous.isEmpty()) {
            found.world().addFreshEntity(
                new ItemEntity(found.world(), found.entity().getX(), found.entity().getY(), 
                    found.entity().getZ(), previous.copy())
            );
        }
        
        found.entity().setItemSlot(slot, single);
        heldItem.shrink(1);
        player.sendSystemMessage(Component.translatable("npcdynamics.message.armor_equipped"), true);
        return true;
    }

    /**
     * Attempt to pick up a nearby sword item for the mannequin.
     * 
     * @param world the server level
     * @param mannequin the mannequin entity
     */
    public static void tryPickUpSword(ServerLevel world, LivingEntity mannequin) {
        // Only an empty main hand picks up a sword, so a held weapon is never replaced.
        if (!mannequin.getMainHandItem().isEmpty()) {
            return;
        }
        
        Vec3 pos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        double r = 1.6;
        // The search box spans 1.6 blocks each way horizontally and from 0.5 below to 1.0 above
        // the feet, for example 3.2 by 1.5 by 3.2 blocks in all.
        AABB box = new AABB(pos.x - r, pos.y - 0.5, pos.z - r, pos.x + r, pos.y + 1.0, pos.z + r);
        
        for (ItemEntity itemEnt : world.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            ItemStack stack = itemEnt.getItem();
            if (stack.isEmpty() || !stack.is(ItemTags.SWORDS)) {
                continue;
            }
            
            ItemStack one = stack.copy();
            one.setCount(1);
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, one);
            
            // One sword leaves the ground stack; the item entity is removed only when that was its
            // last item.
            if (stack.getCount() > 1) {
                stack.shrink(1);
            } else {
                itemEnt.discard();
            }
            // Only the first sword found is taken per call.
            break;
        }
    }

    /**
     * Try to equip a weapon from mannequin's storage inventory.
     * 
     * @param mannequin the mannequin entity
     * @param mannequinId the mannequin's UUID
     */
    public static void tryEquipFromStorage(LivingEntity mannequin, UUID mannequinId) {
        if (!mannequin.getMainHandItem().isEmpty()) {
            return;
        }
        
        SimpleContainer storage = InventorySystem.getStorage(mannequinId);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack slot = storage.getItem(i);
            // Swords and axes both qualify, and the lowest storage slot holding one wins.
            if (slot.isEmpty() || !(slot.is(ItemTags.SWORDS) || slot.is(ItemTags.AXES))) {
                continue;
            }
            
            // Splitting takes one weapon out of the storage slot itself, and a slot emptied this
            // way is reset to the shared empty stack.
            ItemStack weapon = slot.split(1);
            if (slot.isEmpty()) {
                storage.setItem(i, ItemStack.EMPTY);
            }
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, weapon);
            return;
        }
    }

    /**
     * Guess armor slot based on item name.
     * 
     * @param stack the item stack
     * @return the appropriate equipment slot, or null if not armor
     */
    private static EquipmentSlot guessArmorSlot(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        
        // Armor is recognised only by substrings of the item's registry path, and the first match
        // wins in the order head, chest, legs, feet, so a path containing both "helmet" and
        // "boots" goes to the head slot.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id.getPath();
        
        if (path.contains("helmet") || path.contains("skull") || path.contains("mask")) {
            return EquipmentSlot.HEAD;
        }
        if (path.contains("chestplate") || path.contains("elytra")) {
            return EquipmentSlot.CHEST;
        }
        if (path.contains("leggings")) {
            return EquipmentSlot.LEGS;
        }
        if (path.contains("boots") || path.contains("shoes")) {
            return EquipmentSlot.FEET;
        }
        
        // Anything whose path matches none of the substrings is treated as not armor, and the
        // caller refuses it.
        return null;
    }

    /**
     * Apply durability damage to mannequin's main hand item.
     * 
     * @param mannequin the mannequin entity
     * @param amount the amount of damage to apply
     */
    public static void damageMainHandItem(LivingEntity mannequin, int amount) {
        // A null entity or an amount of zero or less does nothing.
        if (mannequin == null || amount <= 0) {
            return;
        }
        
        ItemStack stack = mannequin.getMainHandItem();
        if (stack.isEmpty() || !stack.isDamageableItem()) {
            return;
        }
        
        // Breaking can leave the stack empty, so the main hand is then cleared explicitly.
        stack.hurtAndBreak(amount, mannequin, InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) {
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Apply durability damage to all equipped armor pieces.
     * 
     * @param mannequin the mannequin entity
     * @param amount the amount of damage to apply per piece
     */
    public static void damageArmorPieces(LivingEntity mannequin, int amount) {
        if (mannequin == null || amount <= 0) {
            return;
        }
        
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack armor = mannequin.getItemBySlot(slot);
            if (armor.isEmpty() || !armor.isDamageableItem()) {
                continue;
            }
            // Each armor piece takes the full amount separately, and a piece that breaks leaves
            // its slot empty.
            armor.hurtAndBreak(amount, mannequin, slot);
            if (armor.isEmpty()) {
                mannequin.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Remove a hand item from a mannequin and give it back to the player.
     * Only players in creative mode may do this.
     * 
     * @param player the player receiving the item
     * @param found the target mannequin
     * @return true if the item was successfully removed
     */
    public static boolean removeHandItem(ServerPlayer player, EntityLookup.FoundEntity found) {
        if (player == null || found == null || found.entity() == null) {
            return false;
        }
        
        if (!player.isCreative()) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_permission_remove_hand"), true);
            return false;
        }
        
        ItemStack main = found.entity().getMainHandItem();
        ItemStack off = found.entity().getOffhandItem();
        EquipmentSlot slot;
        ItemStack toRemove;
        
        // The main hand is emptied before the off hand, one slot per call.
        if (!main.isEmpty()) {
            slot = EquipmentSlot.MAINHAND;
            toRemove = main;
        } else if (!off.isEmpty()) {
            slot = EquipmentSlot.OFFHAND;
            toRemove = off;
        } else {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_item_to_remove"), true);
            return false;
        }
        
        ItemStack copy = toRemove.copy();
        // The slot is emptied before the copy is handed over, so the item exists only once in the
        // world.
        found.entity().setItemSlot(slot, ItemStack.EMPTY);
        boolean inserted = player.getInventory().add(copy);
        // Whatever the inventory cannot hold is dropped at the player rather than lost.
        if (!inserted || !copy.isEmpty()) {
            player.drop(copy, false);
        }
        
        player.sendSystemMessage(Component.translatable("npcdynamics.message.item_removed"), true);
        return true;
    }
}
