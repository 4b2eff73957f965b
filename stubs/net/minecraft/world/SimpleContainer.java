// Stand-in for Minecraft's simple container.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /**
     * Does nothing here; Minecraft's SimpleContainer notifies its registered listeners.
     */
    public void setChanged() {
    }

    public void startOpen(Player player) {
    }

    /** True when some of the stack would fit: an empty slot, or a matching one below its limit. */
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack slot : items) {
            if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < Math.min(getMaxStackSize(), slot.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    /** Merges into matching slots, then empty ones; returns what did not fit (EMPTY when all went in). */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int limit = Math.min(getMaxStackSize(), slot.getMaxStackSize());
                int move = Math.min(stack.getCount(), limit - slot.getCount());
                if (move > 0) {
                    slot.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copyWithCount(stack.getCount()));
                stack.setCount(0);
            }
        }
        setChanged();
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
