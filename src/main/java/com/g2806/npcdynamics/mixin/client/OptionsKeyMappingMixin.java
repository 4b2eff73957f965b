package com.g2806.npcdynamics.mixin.client;

import com.g2806.npcdynamics.client.NPCClientKeybinds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(Options.class)
public abstract class OptionsKeyMappingMixin {

    @Shadow
    @Final
    @Mutable
    public KeyMapping[] keyMappings;

    /**
     * Hands the game's key mappings through appendTo before saved bindings are read, so the
     * settings keybind can be bound and pressed like any other.
     */
    @Inject(method = "load", at = @At("HEAD"))
    private void npcdynamics$appendKeybinds(CallbackInfo ci) {
        this.keyMappings = NPCClientKeybinds.appendTo(this.keyMappings);
    }
}
