// Stand-in for Minecraft's goal that walks to the mob's target and hits it when in reach.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    protected final PathfinderMob mob;
    private final double speed;
    private int cooldown;

    public MeleeAttackGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (cooldown > 0) {
            cooldown--;
        }
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + target.getBbWidth();
        if (mob.distanceToSqr(target) > reach) {
            // Walks straight; Minecraft's goal follows a computed path.
            mob.moveToward(target.position(), speed);
        } else if (cooldown == 0 && mob.level() instanceof ServerLevel level) {
            cooldown = ATTACK_INTERVAL;
            mob.swing(InteractionHand.MAIN_HAND);
            // Hurts directly, not through doHurtTarget as Minecraft's goal does.
            target.hurtServer(level, level.damageSources().mobAttack(mob), (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }
}
