package com.g2806.npcdynamics.mixin.client;

import com.g2806.npcdynamics.client.config.ClientNameTagSettings;
import com.g2806.npcdynamics.mannequin.MannequinUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(LivingEntityRenderer.class)
public abstract class EntityRendererNameTagMixin {

    /**
     * Inject at the HEAD of shouldShowName to apply client-side visibility settings.
     * If the entity is a Mannequin with a custom name, check our ClientNameTagSettings config.
     * Otherwise, let Minecraft's default logic run.
     */
    @Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true)
    private void npcdynamics$applyClientNameTagSettings(LivingEntity entity, double distance, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value cancels vanilla shouldShowName, so for named mannequins the
        // distance argument and vanilla visibility rules are ignored. Unnamed mannequins still use
        // vanilla logic.
        if (MannequinUtil.isMannequin(entity) && entity.hasCustomName()) {
            // Use our client-side settings to determine visibility
            cir.setReturnValue(ClientNameTagSettings.shouldRenderNameTag(entity));
        }
        // Otherwise continue with normal vanilla logic
    }
}
