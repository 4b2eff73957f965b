/*
 * Appends a call to updateSwingTime at the end of LivingEntity.aiStep, only when the entity is a
 * Mannequin, so mannequins advance their hand-swing timer on every AI step. Other living entities
 * are left unchanged by this injection.
 */
package com.g2806.npcdynamics.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MannequinEntityMixin {

    @Shadow
    protected abstract void updateSwingTime();

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void npcdynamics$tickMannequinHandSwing(CallbackInfo ci) {
        if ((Object) this instanceof Mannequin) {
            updateSwingTime();
        }
    }
}
