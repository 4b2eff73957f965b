// Stand-in for Minecraft's dropped item entity (with a pickup delay).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !item.isEmpty();
    }

    @Override
    public void tick() {
        super.tick();
        // Counts down any delay, even 32767, which Minecraft's item keeps as a permanent
        // no-pickup.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (item.isEmpty() || tickCount >= 6000) {
            discard();
        }
    }
}
