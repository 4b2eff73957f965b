// Stand-in for Minecraft's chicken.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        // Always drops a feather here; Minecraft's chicken may drop none.
        super(type, level, Items.CHICKEN, Items.FEATHER);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAttributes().add(Attributes.MAX_HEALTH, 4.0);
    }
}
