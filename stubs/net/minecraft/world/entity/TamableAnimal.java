// Stand-in for Minecraft's tamable animal: tame flag and an owner reference.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    @Nullable
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        this.tame = tame;
        if (applyTamingSideEffects) {
            applyTamingSideEffects();
        }
    }

    protected void applyTamingSideEffects() {
    }

    public void setOwnerReference(@Nullable EntityReference<LivingEntity> owner) {
        this.owner = owner;
    }

    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    /** The owner when it is in a level of this server. */
    @Nullable
    public LivingEntity getOwner() {
        if (owner == null || level().getServer() == null) {
            return null;
        }
        for (ServerLevel level : level().getServer().getAllLevels()) {
            if (level.getEntity(owner.getUUID()) instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }
}
