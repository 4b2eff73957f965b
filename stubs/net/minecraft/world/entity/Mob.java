// Stand-in for Minecraft's mob: goal selectors, a target, no-AI flag and spawn finalisation.
package net.minecraft.world.entity;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    @Nullable
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    protected void registerGoals() {
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Returns data unchanged; Minecraft's mob also randomises its follow range and handedness
        // here.
        return data;
    }

    @Override
    public void aiStep() {
        updateSwingTime();
        if (!noAi && !level().isClientSide() && isAlive()) {
            if (target != null && !target.isAlive()) {
                target = null;
            }
            targetSelector.tick();
            goalSelector.tick();
        }
        super.aiStep();
    }

    /** Walks one tick toward a point (horizontal speed in blocks per tick), jumping onto a block in the way. */
    public void moveToward(Vec3 point, double speed) {
        Vec3 diff = new Vec3(point.x - getX(), 0.0, point.z - getZ());
        if (diff.lengthSqr() < 1.0E-4) {
            return;
        }
        Vec3 dir = diff.normalize();
        float yaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        double vy = getDeltaMovement().y;
        if (onGround() && horizontalCollision) {
            vy = 0.42;
        }
        setDeltaMovement(dir.x * speed, vy, dir.z * speed);
    }

    /** Whether a straight line from this mob's eyes to the other's eyes passes no solid block. */
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity other) {
        // Has no range limit; Minecraft's check fails beyond 128 blocks.
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        double length = from.distanceTo(to);
        // Samples points 0.2 apart and tests each block's collision bounding box; Minecraft's
        // check ray-traces exact collision shapes, so it cannot step past a thin corner.
        for (double d = 0.0; d < length; d += 0.2) {
            Vec3 p = from.add(to.subtract(from).scale(d / length));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(p.x, p.y, p.z);
            var shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            if (!shape.isEmpty() && shape.bounds().move(pos).contains(p)) {
                return false;
            }
        }
        return true;
    }
}
