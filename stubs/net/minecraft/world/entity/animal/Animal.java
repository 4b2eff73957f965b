// Stand-in for Minecraft's animal: an ageable creature that drops its loot when killed.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private final List<Item> loot;

    protected Animal(EntityType<? extends Animal> type, Level level, Item... loot) {
        super(type, level);
        this.loot = List.of(loot);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> drops = new ArrayList<>();
        if (!isBaby()) {
            for (Item item : loot) {
                // Each listed item drops 1 or 2 and never cooked; Minecraft rolls per-item loot
                // tables instead.
                drops.add(new ItemStack(item, 1 + getRandom().nextInt(2)));
            }
        }
        return drops;
    }

    @Override
    protected int getExperienceReward() {
        return 1 + getRandom().nextInt(3);
    }
}
