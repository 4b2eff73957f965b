// Stand-in for Minecraft's goal that picks the nearest entity of a class as the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private static final int SEARCH_INTERVAL = 10;
    protected final Mob mob;
    protected final Class<T> targetType;
    private final boolean mustSee;
    private LivingEntity found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
    }

    @Override
    public boolean canUse() {
        // Searches on every tenth tick; Minecraft's goal searches at a random one-in-ten chance
        // per tick.
        if (mob.tickCount % SEARCH_INTERVAL != 0) {
            return false;
        }
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        AABB box = mob.getBoundingBox().inflate(range, 4.0, range);
        found = null;
        double best = Double.MAX_VALUE;
        for (T candidate : mob.level().getEntitiesOfClass(targetType, box, e -> e != mob && e.isAlive())) {
            if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            if (mustSee && !mob.hasLineOfSight(candidate)) {
                continue;
            }
            double d = mob.distanceToSqr(candidate);
            if (d < best) {
                best = d;
                found = candidate;
            }
        }
        return found != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Keeps unseen or creative targets, which Minecraft's goal drops after a while unseen or
        // once invulnerable.
        return target != null && target.isAlive() && target.level() == mob.level() && mob.distanceToSqr(target) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(found);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }
}
