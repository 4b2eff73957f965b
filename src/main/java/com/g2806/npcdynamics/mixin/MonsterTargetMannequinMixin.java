/*
 * At the end of every Monster constructor, adds a target goal aimed at the nearest Mannequin.
 * Monsters can then choose mannequins as attack targets alongside their existing target goals.
 */
package com.g2806.npcdynamics.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Monster.class)
public abstract class MonsterTargetMannequinMixin extends PathfinderMob {
    protected MonsterTargetMannequinMixin(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void npcdynamics$addMannequinTarget(EntityType<? extends Monster> type, Level level, CallbackInfo ci) {
        // The true argument requires line of sight before a mannequin is chosen. Priority 3 ranks
        // this goal against the monster's other target goals, where lower numbers take precedence.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mannequin.class, true));
    }
}
