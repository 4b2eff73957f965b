// Stand-in for Minecraft's arrow-like projectile: flies with gravity, hurts the first entity on its path, sticks in blocks.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private final ItemStack pickupItemStack;
    protected boolean inGround;
    private boolean critArrow;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, @Nullable LivingEntity owner, ItemStack pickupItemStack) {
        super(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        if (owner != null) {
            setOwner(owner);
            setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
            if (owner instanceof Player player) {
                pickup = player.getAbilities().instabuild ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
            }
        }
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    public void setCritArrow(boolean crit) {
        this.critArrow = crit;
    }

    protected DamageSource damageSource() {
        return level().damageSources().arrow(this, getOwner());
    }

    protected float hitDamage(Vec3 motion) {
        // A critical arrow adds a fixed 1 here; Minecraft adds a random bonus from 0 up to half
        // the rounded damage plus 1.
        return (float) Mth.clamp(motion.length() * baseDamage, 0.0, Integer.MAX_VALUE) + (critArrow ? 1.0F : 0.0F);
    }

    /** What happens after hitting an entity; arrows vanish. */
    protected void afterEntityHit(boolean hurt) {
        discard();
    }

    @Override
    public void tick() {
        tickCount++;
        if (inGround) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Entity hit = findHitEntity(motion);
        if (hit != null && level() instanceof ServerLevel server) {
            boolean hurt = ((LivingEntity) hit).hurtServer(server, damageSource(), (float) Math.ceil(hitDamage(motion)));
            afterEntityHit(hurt);
            return;
        }
        move(motion);
        if (horizontalCollision || verticalCollision) {
            inGround = true;
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        setDeltaMovement(motion.scale(0.99).add(0.0, -0.05, 0.0));
        // Here the 1200-tick limit counts only in flight and a stuck arrow stays; Minecraft counts
        // its 1200-tick despawn only while the arrow is in the ground.
        if (tickCount > 1200) {
            discard();
        }
    }

    @Nullable
    private Entity findHitEntity(Vec3 motion) {
        Vec3 from = position();
        double length = motion.length();
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(motion).inflate(1.0),
                e -> e != getOwner() && e.isAlive() && !e.isSpectator())) {
            for (double d = 0.0; d <= length; d += 0.1) {
                if (e.getBoundingBox().inflate(0.3).contains(from.add(motion.scale(d / Math.max(length, 1.0E-6))))) {
                    if (d < bestD) {
                        bestD = d;
                        best = e;
                    }
                    break;
                }
            }
        }
        return best;
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
