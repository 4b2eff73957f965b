/*
 * Replaces the Mannequin's pick result with a spawn egg chosen from the gender that GenderSystem
 * stores under the entity's UUID. "male" maps to the Steve egg, "female" to the Alex egg, and any
 * other value to the custom egg.
 */
package com.g2806.npcdynamics.mixin;

import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.NPCDynamicsItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Mannequin.class)
public abstract class MannequinPickResultMixin extends LivingEntity {
    protected MannequinPickResultMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public ItemStack getPickResult() {
        String gender = GenderSystem.getGender(this.getUUID());
        // GenderSystem.getGender must not return null here, because a switch on a null String
        // throws NullPointerException.
        return switch (gender) {
            case "male" -> new ItemStack(NPCDynamicsItems.STEVE_SPAWN_EGG);
            case "female" -> new ItemStack(NPCDynamicsItems.ALEX_SPAWN_EGG);
            default -> new ItemStack(NPCDynamicsItems.CUSTOM_SPAWN_EGG);
        };
    }
}
