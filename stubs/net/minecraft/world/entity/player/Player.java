// Stand-in for Minecraft's player: inventory (main hand = selected slot), abilities, game mode, menus and stats; moved by its client, not by physics.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends Avatar {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    @Nullable
    public AbstractContainerMenu containerMenu;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** Drops the stack in front of the player, as the drop key does. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        stack.setCount(0);
        return item;
    }

    /** A player's left click on an entity (after AttackEntityCallback let it pass): hurts it with the held item's damage. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (level() instanceof ServerLevel server && target instanceof net.minecraft.world.entity.LivingEntity living) {
            float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            living.hurtServer(server, server.damageSources().playerAttack(this), damage);
            swing(InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public void aiStep() {
        updateSwingTime();
    }

    @Override
    public void startSleeping(BlockPos bedPos) {
        super.startSleeping(bedPos);
    }
}
