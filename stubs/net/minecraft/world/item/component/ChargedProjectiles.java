// Stand-in for Minecraft's crossbow charged-projectiles component.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }

    public static ChargedProjectiles ofNonEmpty(List<ItemStack> stacks) {
        return new ChargedProjectiles(stacks.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList());
    }

    public boolean isEmpty() { return items.isEmpty(); }
    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }
}
