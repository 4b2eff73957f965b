/*
 * Steers a living entity, called the mannequin here, one tick at a time toward a target entity or
 * a fixed point by writing its rotation and velocity directly rather than through a pathfinder.
 * followEntityTick works through a chain of early returns: it aims the head, teleports when too
 * far, then picks swimming, lava wading, elytra gliding or land walking, and otherwise damps the
 * entity inside the desired distance. Land walking asks PathingHelper about hazards and step-up
 * obstacles first. The only state carried between ticks lives on the entity itself: its velocity,
 * no-gravity flag, sprint and swim flags, and the items it holds.
 */
package com.g2806.npcdynamics.follow.movement;

import com.g2806.npcdynamics.follow.FollowConstants;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class FollowMovement {

    private FollowMovement() {}

    /**
     * Passing NaN as the threshold selects the default teleport distance computed in the full
     * overload.
     */
    public static void followEntityTick(ServerLevel world, LivingEntity mannequin, LivingEntity target, Vec3 customTargetPos, double desiredDistance) {
        followEntityTick(world, mannequin, target, customTargetPos, desiredDistance, Double.NaN);
    }

    /**
     * The distance and teleport checks measure to customTargetPos when one is given, but the head
     * always turns toward the target entity itself, so the target must be non-null in both cases.
     */
    public static void followEntityTick(ServerLevel world,
                                        LivingEntity mannequin,
                                        LivingEntity target,
                                        Vec3 customTargetPos,
                                        double desiredDistance,
                                        double teleportThreshold) {
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 tPos = customTargetPos != null
                ? customTargetPos
                : new Vec3(target.getX(), target.getY(), target.getZ());
        Vec3 movementDiff = tPos.subtract(mPos);
        double dist = movementDiff.length();

        boolean targetGliding = target.isFallFlying();
        boolean mannequinHasElytra = hasUsableElytra(mannequin);
        boolean mannequinHasRocket = hasRocket(mannequin);

        // No-gravity is switched on only by the glide branch, so it is cleared here on any tick
        // where gliding no longer applies; otherwise the mannequin would stay floating after
        // landing.
        if ((!targetGliding || !mannequinHasElytra) && mannequin.isNoGravity()) {
            mannequin.setNoGravity(false);
        }

        // Look at target (by horizontal direction)
        Vec3 lookPos = new Vec3(target.getX(), target.getY(), target.getZ());
        Vec3 diffLook = lookPos.subtract(mPos);
        // Subtracting 90 maps atan2's angle onto the game's yaw, where 0 faces +Z; for a target
        // straight along +Z, atan2(1, 0) is 90 degrees and the yaw becomes 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(diffLook.z, diffLook.x)) - 90.0);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);

        // Pitch: eye to eye
        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 tEye = new Vec3(target.getX(), target.getEyeY(), target.getZ());
        Vec3 eyeDiff = tEye.subtract(mEye);
        double horiz = Math.sqrt(eyeDiff.x * eyeDiff.x + eyeDiff.z * eyeDiff.z);
        // The game treats negative pitch as looking up, hence the minus sign; a target eye 1 block
        // higher at horizontal distance 1 gives atan2(1, 1) = 45, so the pitch is -45. The 1e-6
        // floor keeps the second argument positive.
        float pitch = (float) (-Math.toDegrees(Math.atan2(eyeDiff.y, Math.max(1e-6, horiz))));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

        // With the default threshold and a desired distance of 3, this yields max(12, 13) = 13; an
        // explicit threshold of 20 yields 20, and it is never below the desired distance. Gliding
        // with an elytra raises it to at least 96 so that flight is not cut short.
        double teleportDistance = Double.isFinite(teleportThreshold)
                ? Math.max(teleportThreshold, desiredDistance)
                : Math.max(12.0, desiredDistance + 10.0);
        if (targetGliding && mannequinHasElytra) {
            teleportDistance = Math.max(teleportDistance, 96.0);
        }

        // Teleport if target is very far away
        if (dist > teleportDistance) {
            // Lands behind the target along its facing, at least 1.5 blocks away, at target
            // height; only the horizontal part of the facing is used.
            Vec3 back = target.getLookAngle().multiply(1, 0, 1).normalize().scale(-Math.max(desiredDistance, 1.5));
            // The offset is applied to tPos, so with a custom position the mannequin lands behind
            // that point, and the height comes straight from it.
            Vec3 tp = tPos.add(back.x, 0.0, back.z);
            mannequin.teleportTo(tp.x, tp.y, tp.z);
            return;
        }

        if (dist > desiredDistance) {
            // If either mannequin or target is in water, navigate by swimming
            boolean mannequinInWater = mannequin.isInWater() || mannequin.isUnderWater() || mannequin.isSwimming();
            boolean targetInWater = target.isSwimming() || target.isUnderWater() || target.isInWater();

            // Water takes priority over every other mode once either side is in water, and
            // movement is full 3D along the line to the target at 0.18 per tick.
            if (mannequinInWater || targetInWater) {
                Vec3 dir3 = movementDiff.normalize();
                double swimSpeed = 0.18;
                Vec3 desiredVel = dir3.scale(swimSpeed);
                double buoyancy = 0.05;
                // The vertical speed is raised to at least 0.05 when the target is higher, or when
                // only the mannequin is in water so it can surface; otherwise it may sink along
                // its direction.
                if (tPos.y > mPos.y) {
                    desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                } else if (mannequinInWater && !targetInWater) {
                    desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                }
                mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
                // Setting this flag makes the server send the changed velocity to clients, which
                // is why every branch that sets velocity also sets it.
                mannequin.hurtMarked = true;
                mannequin.setSwimming(true);
                return;
            }

            // If in lava and fire resistant, move with light upward buoyancy
            boolean mannequinInLava = mannequin.isInLava();
            // Lava is entered as a travel mode only when fire cannot hurt the mannequin; the
            // vertical speed is always at least 0.06.
            if (mannequinInLava && (mannequin.hasEffect(MobEffects.FIRE_RESISTANCE) || mannequin.fireImmune())) {
                Vec3 dir3 = movementDiff.normalize();
                Vec3 desiredVel = dir3.scale(0.12);
                double buoyancy = 0.06;
                if (tPos.y > mPos.y) {
                    desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                } else {
                    desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                }
                mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
                mannequin.hurtMarked = true;
                return;
            }

            // Gliding applies only when the target is flying and the mannequin's elytra has
            // durability left.
            if (targetGliding && mannequinHasElytra) {
                // A rocket is spent at most once every 40 server ticks, and only while one is held
                // in either hand.
                if (mannequinHasRocket && shouldBoostWithRocket(world, mannequin)) {
                    useRocket(world, mannequin);
                }
                // A grounded mannequin gets a 0.6 upward push first, since a glide velocity alone
                // would scrape along the ground.
                if (mannequin.onGround()) {
                    mannequin.addDeltaMovement(new Vec3(0.0, 0.6, 0.0));
                }
                mannequin.setSwimming(false);
                mannequin.setNoGravity(true);
                // Fall distance is reset every glide tick so that landing after a long flight
                // deals no fall damage.
                mannequin.fallDistance = 0.0;

                Vec3 glideDir = movementDiff.normalize();
                // Speed scales with distance: at 8 blocks, 8/16 = 0.5 clamps to 0.9, giving about
                // 0.765; at 32 blocks, the ratio 2 clamps to 1.75, giving about 1.49.
                double glideSpeed = 0.85 * Mth.clamp(dist / 16.0, 0.9, 1.75);
                // Height is corrected in proportion to the gap and capped at 0.6 per tick; a
                // target 5 blocks higher adds 0.3.
                double verticalAdjust = Mth.clamp((tPos.y - mPos.y) * 0.06, -0.6, 0.6);
                Vec3 desiredVel = new Vec3(
                        glideDir.x * glideSpeed,
                        glideDir.y * 0.45 + verticalAdjust,
                        glideDir.z * glideSpeed
                );
                Vec3 currentVel = mannequin.getDeltaMovement();
                // Only 35 percent of the gap to the desired velocity is closed each tick, which
                // smooths turns; a current X of 0 and a desired X of 1 give 0.35.
                double blend = 0.35;
                Vec3 blended = new Vec3(
                        Mth.lerp(blend, currentVel.x, desiredVel.x),
                        Mth.lerp(blend, currentVel.y, desiredVel.y),
                        Mth.lerp(blend, currentVel.z, desiredVel.z)
                );
                mannequin.setDeltaMovement(blended.x, blended.y, blended.z);
                mannequin.hurtMarked = true;
                return;
            }

            // Horizontal steering (land pathing)
            Vec3 dir = new Vec3(movementDiff.x, 0.0, movementDiff.z).normalize();

            // Read before any jump is added, so a jump this tick does not change the grounded
            // state used below.
            boolean onGround = mannequin.onGround();

            // Hazard avoidance: steer away from lava, fire, cacti, etc.
            if (PathingHelper.isHazardAhead(world, mPos, dir, mannequin)) {
                // When every detour is hazardous the tick ends with velocity untouched, so the
                // mannequin keeps whatever motion it already had.
                Vec3 safeDir = findSafeDirection(world, mPos, dir, mannequin);
                if (safeDir == null) {
                    return; // cornered by hazards
                }
                dir = safeDir;
            }

            if (onGround) {
                boolean obstacleAhead = PathingHelper.isObstacleAhead(world, mPos, dir);
                boolean targetAbove = (tPos.y - mPos.y) > 0.55;
                // The jump impulse is added before the velocity is rewritten below, and the
                // rewrite keeps the current Y, so the impulse survives.
                if (obstacleAhead || targetAbove) {
                    mannequin.addDeltaMovement(new Vec3(0.0, 0.55, 0.0));
                }
            }

            // Sprint when far from the target
            boolean shouldSprint = dist > 5.0;
            mannequin.setSprinting(shouldSprint);
            // Beyond 5 blocks the mannequin sprints at 0.39 per tick; otherwise it moves at 0.28.
            double speed = shouldSprint ? 0.39 : 0.28;
            Vec3 vel = dir.scale(speed);
            Vec3 current = mannequin.getDeltaMovement();
            // Only the horizontal velocity is replaced, so gravity and any jump impulse still act
            // on Y.
            mannequin.setDeltaMovement(vel.x, current.y, vel.z);
            mannequin.hurtMarked = true;
        }
        else {
            // Within desired distance: damp horizontal motion
            Vec3 current = mannequin.getDeltaMovement();
            // If in water, rise toward the surface
            if (mannequin.isInWater()) {
                // When fully underwater it rises at 0.15; at the surface it keeps its upward speed
                // but no less than 0.04, while horizontal speed halves each tick.
                double upward = mannequin.isUnderWater() ? 0.15 : Math.max(current.y, 0.04);
                mannequin.setDeltaMovement(current.x * 0.5, upward, current.z * 0.5);
                mannequin.setSwimming(true);
            } else {
                mannequin.setSprinting(false);
                mannequin.setSwimming(false);
                mannequin.setDeltaMovement(current.x * 0.5, current.y, current.z * 0.5);
            }
        }
    }

    /**
     * A simpler version of the follow logic aimed at a fixed point, with no teleport, gliding or
     * sprinting; it walks at a constant 0.26 and looks at the point itself.
     */
    public static void moveTowardsPoint(ServerLevel world, LivingEntity mannequin, Vec3 targetPos, double stopDistance) {
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 diff = targetPos.subtract(mPos);
        double dist = diff.length();
        // stopDistance is compared with the full 3D distance, so a point directly overhead within
        // range counts as reached.
        if (dist <= stopDistance) {
            // Dampen
            Vec3 vel = mannequin.getDeltaMovement();
            mannequin.setDeltaMovement(vel.x * 0.5, vel.y, vel.z * 0.5);
            mannequin.hurtMarked = true;
            return;
        }
        // Look at point
        float yaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        // Pitch
        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        float pitch = (float) (-Math.toDegrees(Math.atan2(diff.y, Math.max(1e-6, horiz))));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

        // If in or underwater, thrust toward the point and keep afloat
        boolean mannequinInWater = mannequin.isInWater() || mannequin.isUnderWater() || mannequin.isSwimming();
        if (mannequinInWater) {
            Vec3 dir3 = diff.normalize();
            double swimSpeed = 0.18;
            Vec3 desiredVel = dir3.scale(swimSpeed);
            double buoyancy = 0.05;
            // Unlike the follow case, the upward floor applies on every water tick here, even when
            // the point lies below.
            desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
            mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
            mannequin.hurtMarked = true;
            mannequin.setSwimming(true);
            return;
        }

        // If in lava and fire resistant, apply light buoyancy
        boolean mannequinInLava = mannequin.isInLava();
        if (mannequinInLava && (mannequin.hasEffect(MobEffects.FIRE_RESISTANCE) || mannequin.fireImmune())) {
            Vec3 dir3 = diff.normalize();
            Vec3 desiredVel = dir3.scale(0.12);
            double buoyancy = 0.06;
            desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
            mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
            mannequin.hurtMarked = true;
            return;
        }

        // Horizontal steering (land walking)
        Vec3 dir = new Vec3(diff.x, 0.0, diff.z).normalize();
        boolean onGround = mannequin.onGround();
        // Hazard avoidance: never walk into lava, fire, etc.
        if (PathingHelper.isHazardAhead(world, mPos, dir, mannequin)) {
            Vec3 safeDir = findSafeDirection(world, mPos, dir, mannequin);
            if (safeDir == null) {
                return;
            }
            dir = safeDir;
        }
        if (onGround) {
            boolean obstacleAhead = PathingHelper.isObstacleAhead(world, mPos, dir);
            boolean targetAbove = (targetPos.y - mPos.y) > 0.55;
            if (obstacleAhead || targetAbove) {
                mannequin.addDeltaMovement(new Vec3(0.0, 0.55, 0.0));
            }
        }
        // The jump impulse added above is kept, because only X and Z are overwritten.
        double speed = 0.26;
        Vec3 vel = dir.scale(speed);
        Vec3 current = mannequin.getDeltaMovement();
        mannequin.setDeltaMovement(vel.x, current.y, vel.z);
        mannequin.hurtMarked = true;
    }

    /** Try to find a hazard-free direction: left, then right, then straight back; null if none. */
    private static Vec3 findSafeDirection(ServerLevel world, Vec3 mPos, Vec3 forward, LivingEntity mannequin) {
        // Try perpendicular directions
        Vec3 left = new Vec3(-forward.z, 0.0, forward.x);
        // The candidates are quarter turns of forward in the horizontal plane; for forward (1, 0,
        // 0), left is (0, 0, 1), right is (0, 0, -1) and back is (-1, 0, 0).
        if (!PathingHelper.isHazardAhead(world, mPos, left, mannequin)) {
            return left;
        }
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        if (!PathingHelper.isHazardAhead(world, mPos, right, mannequin)) {
            return right;
        }
        // Try reverse direction as last resort
        Vec3 back = new Vec3(-forward.x, 0.0, -forward.z);
        if (!PathingHelper.isHazardAhead(world, mPos, back, mannequin)) {
            return back;
        }
        return null; // cornered
    }

    /**
     * An elytra counts only when it sits in the chest slot and is not at its last point of
     * durability.
     */
    private static boolean hasUsableElytra(LivingEntity entity) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.isEmpty() || !chest.is(Items.ELYTRA)) {
            return false;
        }
        int maxDamage = chest.getMaxDamage();
        // With a max damage of 432, a damage value of 430 is usable and 431 is not; an item that
        // cannot be damaged reports max damage 0 and always counts as usable.
        return maxDamage <= 0 || chest.getDamageValue() < maxDamage - 1;
    }

    private static boolean hasRocket(LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        ItemStack off = entity.getOffhandItem();
        return (main.is(Items.FIREWORK_ROCKET) && main.getCount() > 0)
                || (off.is(Items.FIREWORK_ROCKET) && off.getCount() > 0);
    }

    /**
     * Gating on the server's global tick count makes every gliding mannequin boost on the same
     * ticks, and fixes the rate at one boost every 40 ticks.
     */
    private static boolean shouldBoostWithRocket(ServerLevel world, LivingEntity mannequin) {
        return world.getServer().getTickCount() % 40L == 0L;
    }

    /**
     * The main hand is preferred when it holds a rocket; otherwise the offhand stack is used,
     * which the isEmpty check then guards.
     */
    private static void useRocket(ServerLevel world, LivingEntity mannequin) {
        ItemStack rocketStack = mannequin.getMainHandItem().is(Items.FIREWORK_ROCKET)
                ? mannequin.getMainHandItem()
                : mannequin.getOffhandItem();
        if (rocketStack.isEmpty()) {
            return;
        }
        FireworkRocketEntity rocket = new FireworkRocketEntity(world, rocketStack.copyWithCount(1), mannequin);
        // The held stack is shrunk only when the world accepts the spawned rocket, so a rejected
        // spawn uses up no item.
        if (world.addFreshEntity(rocket)) {
            rocketStack.shrink(1);
        }
    }
}
