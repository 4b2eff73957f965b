// Stand-in for Minecraft's thrown trident: hurts what it hits (8) and then drops.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.TRIDENT, level, owner, stack);
    }

    @Override
    protected DamageSource damageSource() {
        return level().damageSources().trident(this, getOwner());
    }

    @Override
    protected float hitDamage(Vec3 motion) {
        // Fixed 8 here; Minecraft's trident adds enchantment damage, such as Impaling, to its base
        // 8.
        return dealtDamage ? 0.0F : 8.0F;
    }

    @Override
    protected void afterEntityHit(boolean hurt) {
        dealtDamage = true;
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
        move(getDeltaMovement());
    }
}
