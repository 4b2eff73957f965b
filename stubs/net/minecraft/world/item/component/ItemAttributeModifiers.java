// Stand-in for Minecraft's item attribute modifiers (add-value modifiers per equipment slot).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {}

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {
        List<Entry> list = new ArrayList<>(modifiers);
        list.add(new Entry(attribute, amount, slot));
        return new ItemAttributeModifiers(List.copyOf(list));
    }

    /** The base plus every modifier of this attribute for this slot. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            // Each entry is summed as a flat amount on one exact slot; real modifiers can also
            // multiply and can target groups of slots.
            if (e.slot() == slot && e.attribute().equals(attribute)) value += e.amount();
        }
        return value;
    }
}
