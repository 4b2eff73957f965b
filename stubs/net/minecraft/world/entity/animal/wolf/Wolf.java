// Stand-in for Minecraft's wolf: tamable; a tame wolf fights what hurts its owner and what its owner fights.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 0.3));
        targetSelector.addGoal(1, new Goal() {
            @Override
            public boolean canUse() {
                LivingEntity owner = getOwner();
                LivingEntity attacker = owner != null ? owner.getLastHurtByMob() : null;
                return isTame() && attacker != null && attacker != Wolf.this && attacker.isAlive() && getTarget() == null;
            }

            @Override
            public void start() {
                setTarget(getOwner().getLastHurtByMob());
            }

            @Override
            public boolean canContinueToUse() {
                return false;
            }
        });
    }

    @Override
    protected void applyTamingSideEffects() {
        setAttributeBaseValue(Attributes.MAX_HEALTH, isTame() ? 40.0 : 8.0);
        // Only clamps health, so taming does not heal; Minecraft's wolf is set to its full 40
        // health when tamed.
        setHealth(Math.min(getHealth(), getMaxHealth()));
    }
}
