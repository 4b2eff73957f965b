/*
 * Runs ranged attacks for an entity against one enemy, one server tick per call: it turns the
 * entity toward the enemy, keeps bow and crossbow users between 5 and 15 blocks away, and steps a
 * per-weapon charge timer until a shot is released. Timers and the trident-in-flight flag live in
 * a concurrent map keyed by the entity's UUID, created on the first tick and removed only through
 * clearState. handleRangedTick handles tridents itself and hands bows and crossbows to handleBow
 * and handleCrossbow. Those draw ammunition from the offhand first, then from the inventory
 * storage for the same UUID. A false return tells the caller to fight in melee instead.
 */
package com.g2806.npcdynamics.combat;

import com.g2806.npcdynamics.follow.FollowConstants;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.movement.PathingHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.phys.Vec3;

/**
 * Ranged combat AI for bows, crossbows, and tridents.
 * Keeps bow and crossbow users within a preferred distance band while shooting.
 * Consumes ammunition from the NPC's inventory or offhand.
 */
public final class RangedCombatSystem {

    /**
     * Per-entity timers, all in server ticks. A drawStartTick of 0 means no draw or charge is
     * under way.
     */
    private static final class RangedState {
        long drawStartTick = 0;
        long lastShotTick = 0;
        /**
         * Set when a trident is thrown. Cleared once the main hand holds a trident again or the
         * server tick passes tridentReturnTick.
         */
        boolean tridentInFlight = false;
        long tridentReturnTick = 0;
    }

    /**
     * Shared by every caller and keyed by entity UUID. Entries are never evicted except through
     * clearState.
     */
    private static final Map<UUID, RangedState> STATES = new ConcurrentHashMap<>();

    /**
     * Each charge time counts from the tick that stamped drawStartTick, not from the first tick
     * the weapon was held.
     */
    private static final int BOW_DRAW_TICKS = 20;
    private static final int CROSSBOW_CHARGE_TICKS = 25;
    private static final int TRIDENT_CHARGE_TICKS = 15;
    private static final long TRIDENT_RETURN_TIMEOUT = 80;

    /**
     * Distances in blocks between feet positions, including height difference, since they are
     * compared against diff.length().
     */
    private static final double PREFERRED_MIN_DIST = 5.0;
    private static final double PREFERRED_MAX_DIST = 15.0;
    private static final double ATTACK_RANGE = 20.0;

    private RangedCombatSystem() {}

    /**
     * Returns true if the mannequin is holding a bow, crossbow, or trident
     * (including while a trident is in-flight).
     */
    public static boolean isHoldingRangedWeapon(LivingEntity mannequin) {
        ItemStack main = mannequin.getMainHandItem();
        if (!main.isEmpty() && (main.getItem() instanceof BowItem
                || main.getItem() instanceof CrossbowItem
                || main.getItem() instanceof TridentItem)) {
            return true;
        }
        // A trident in flight counts as holding a ranged weapon.
        RangedState state = STATES.get(mannequin.getUUID());
        return state != null && state.tridentInFlight;
    }

    /**
     * Drive one tick of ranged combat. Returns true if ranged combat is active
     * (weapon held or trident in-flight), false if the caller should use melee instead.
     */
    public static boolean handleRangedTick(ServerLevel world, LivingEntity mannequin, LivingEntity enemy) {
        // A dead enemy ends ranged combat before any state is created or any weapon is checked.
        if (!enemy.isAlive()) return false;

        UUID uuid = mannequin.getUUID();
        // The server-wide tick count is the clock for every timer, so timers keep counting even on
        // ticks when this method is not called.
        long currentTick = world.getServer().getTickCount();

        ItemStack mainHand = mannequin.getMainHandItem();
        boolean holdingBow = mainHand.getItem() instanceof BowItem;
        boolean holdingCrossbow = mainHand.getItem() instanceof CrossbowItem;
        boolean holdingTrident = mainHand.getItem() instanceof TridentItem;

        // Created even when the entity turns out to hold no ranged weapon, so an entry appears on
        // the first call with a live enemy.
        RangedState state = STATES.computeIfAbsent(uuid, k -> new RangedState());

        // If not holding a ranged weapon and no trident in flight, caller falls back to melee
        if (!holdingBow && !holdingCrossbow && !holdingTrident && !state.tridentInFlight) {
            return false;
        }

        // Turn body and head toward enemy feet
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 ePos = new Vec3(enemy.getX(), enemy.getY(), enemy.getZ());
        Vec3 diff = ePos.subtract(mPos);
        // atan2 gives 0 degrees along +x, and subtracting 90 turns that into the entity yaw.
        // Example: an enemy straight along +z gives atan2(1,0)=90, so yaw is 0; an enemy along +x
        // gives yaw -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0D);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);

        // Aim pitch: own eye toward enemy eye
        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 eEye = new Vec3(enemy.getX(), enemy.getEyeY(), enemy.getZ());
        Vec3 eyeDiff = eEye.subtract(mEye);
        double horizDist = Math.sqrt(eyeDiff.x * eyeDiff.x + eyeDiff.z * eyeDiff.z);
        // Negative pitch looks up. Example: an enemy eye 3 blocks higher and 3 blocks away
        // horizontally gives atan2(3,3)=45, so pitch is -45 before clamping to the head limit.
        float pitch = (float) -Math.toDegrees(Math.atan2(eyeDiff.y, Math.max(1e-6, horizDist)));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

        double dist = diff.length();

        // Bow/crossbow: stay in preferred range (trident throwers do not reposition)
        if (!state.tridentInFlight && !holdingTrident) {
            if (dist < PREFERRED_MIN_DIST) {
                // Backing off is horizontal only. The new x/z speed replaces the old one while
                // vertical speed is kept, and hurtMarked flags the changed velocity so clients
                // receive it.
                Vec3 away = new Vec3(-diff.x, 0, -diff.z);
                // Skipped when the enemy is straight above or below, because the horizontal vector
                // would be zero and could not be normalized.
                if (away.lengthSqr() > 1.0e-6) {
                    away = away.normalize();
                    Vec3 mVel = mannequin.getDeltaMovement();
                    mannequin.setDeltaMovement(
                            away.x * 0.22,
                            mVel.y,
                            away.z * 0.22
                    );
                    mannequin.hurtMarked = true;
                }
            } else if (dist > PREFERRED_MAX_DIST) {
                Vec3 toward = new Vec3(diff.x, 0, diff.z);
                if (toward.lengthSqr() > 1.0e-6) {
                    toward = toward.normalize();
                    if (mannequin.onGround()) {
                        // Jumps when blocked or when the enemy stands more than 0.55 blocks
                        // higher. The velocity is read again after the jump impulse, so the set
                        // below keeps the added upward speed.
                        boolean needsJump = PathingHelper.isObstacleAhead(world, mPos, toward)
                                || (ePos.y - mPos.y > 0.55);
                        if (needsJump) {
                            mannequin.addDeltaMovement(new Vec3(0, 0.55, 0));
                        }
                    }
                    Vec3 mVel = mannequin.getDeltaMovement();
                    mannequin.setDeltaMovement(
                            toward.x * 0.28,
                            mVel.y,
                            toward.z * 0.28
                    );
                    mannequin.hurtMarked = true;
                }
            }
        }

        // Only attempt to fire if within range. A trident in flight still gets its return check
        // below, wherever the enemy is.
        if (dist > ATTACK_RANGE && !state.tridentInFlight) {
            return true; // ranged weapon held but out of range, don't melee
        }

        // Trident in-flight: wait for return or timeout
        if (state.tridentInFlight) {
            ItemStack currentMainHand = mannequin.getMainHandItem();
            // Continuously check if weapon returned
            if (!currentMainHand.isEmpty() && currentMainHand.getItem() instanceof TridentItem) {
                state.tridentInFlight = false;
                state.tridentReturnTick = 0;
            } else if (currentTick > state.tridentReturnTick) {
                state.tridentInFlight = false;
            }
            return true;
        }

        // Holding trident: charge and throw
        if (holdingTrident && !mainHand.isEmpty()) {
            // The first tick only stamps the start. Example: stamped at tick 1000, the throw
            // happens at tick 1015, when chargeTime reaches 15.
            if (state.drawStartTick == 0) {
                state.drawStartTick = currentTick;
                return true; // start charging
            }
            long chargeTime = currentTick - state.drawStartTick;
            if (chargeTime < TRIDENT_CHARGE_TICKS) {
                return true; // still charging
            }
            // Release: throw trident
            state.drawStartTick = 0;
            Vec3 mEyePos = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
            Vec3 eEyePos = new Vec3(enemy.getX(), enemy.getEyeY(), enemy.getZ());
            Vec3 direction = eEyePos.subtract(mEyePos).normalize();

            // A copy is thrown, so the thrown trident carries the held stack's item and data while
            // the mannequin keeps the trident in its hand.
            ThrownTrident trident = new ThrownTrident(world, mannequin, mainHand.copy());
            // Speed 2.5 with inaccuracy 1.0, aimed eye to eye.
            trident.shoot(direction.x, direction.y, direction.z, 2.5F, 1.0F);
            world.addFreshEntity(trident);

            state.tridentInFlight = true;
            // Deadline checked by the in-flight branch above on later ticks.
            state.tridentReturnTick = currentTick + TRIDENT_RETURN_TIMEOUT;
            state.lastShotTick = currentTick;

            world.playSound(null, mannequin.getX(), mannequin.getY(),
                    mannequin.getZ(), SoundEvents.TRIDENT_THROW,
                    SoundSource.NEUTRAL, 1.0F, 1.0F);

            // Animate swing
            ClientboundAnimatePacket packet = new ClientboundAnimatePacket(mannequin, 0);
            // Animation action 0 is the main-hand swing, sent to every player currently tracking
            // the entity.
            for (ServerPlayer tracker : PlayerLookup.tracking(mannequin)) {
                tracker.connection.send(packet);
            }
            return true;
        }

        // Bow: draw and release arrow
        if (holdingBow) {
            // Without arrows the bow user still keeps its distance and returns true, so it never
            // falls back to melee.
            if (!hasArrows(mannequin, uuid)) {
                return true; // no ammo, but stay in ranged mode
            }
            handleBow(world, mannequin, uuid, enemy, state, currentTick);
            return true;
        }

        // Crossbow: charge and release bolt
        if (holdingCrossbow) {
            // A crossbow that is already loaded may fire even when no more ammunition is carried.
            if (!CrossbowItem.isCharged(mainHand) && !hasAmmoForCrossbow(mannequin, uuid)) {
                return true; // no ammo
            }
            handleCrossbow(world, mannequin, uuid, enemy, mainHand, state, currentTick);
            return true;
        }

        return true;
    }

    /**
     * Fires on the first tick with at least 20 ticks of draw, then resets the timer so the next
     * call starts a new draw. If shootArrow finds no arrow, the draw is still reset.
     */
    private static void handleBow(ServerLevel world, LivingEntity mannequin,
                                   UUID uuid, LivingEntity enemy, RangedState state, long currentTick) {
        if (state.drawStartTick == 0) {
            state.drawStartTick = currentTick;
            return;
        }
        long drawTime = currentTick - state.drawStartTick;
        if (drawTime >= BOW_DRAW_TICKS) {
            // At exactly 20 ticks this gives full power 1.0, which makes the arrow a critical hit
            // in shootArrow.
            float power = BowItem.getPowerForTime((int) drawTime);
            shootArrow(world, mannequin, uuid, enemy, power);
            state.drawStartTick = 0;
            state.lastShotTick = currentTick;
        }
    }

    /**
     * Runs in two phases over separate ticks. While unloaded it waits 25 ticks and then loads one
     * projectile. On a later call isCharged is true and the crossbow fires. Example: stamped at
     * tick 500, loaded at 525, fired at 526 or the next call after that.
     */
    private static void handleCrossbow(ServerLevel world, LivingEntity mannequin,
                                        UUID uuid, LivingEntity enemy, ItemStack mainHand,
                                        RangedState state, long currentTick) {
        if (CrossbowItem.isCharged(mainHand)) {
            // Fire!
            CrossbowItem crossbow = (CrossbowItem) mainHand.getItem();
            // Velocity 1.6, inaccuracy 1.0, and no explicit target. The crossbow item performs the
            // shot from the projectiles stored in the stack.
            crossbow.performShooting(world, mannequin, InteractionHand.MAIN_HAND,
                    mainHand, 1.6F, 1.0F, null);
            state.lastShotTick = currentTick;
            state.drawStartTick = 0;
            return;
        }

        // Charging phase
        if (state.drawStartTick == 0) {
            state.drawStartTick = currentTick;
            return;
        }

        long chargeTime = currentTick - state.drawStartTick;
        if (chargeTime >= CROSSBOW_CHARGE_TICKS) {
            // Load ammo by setting charged projectiles component
            ItemStack ammo = findAndConsumeAmmo(mannequin, uuid);
            if (ammo != null) {
                // Loads exactly one projectile into the held stack. When no ammunition is found,
                // nothing is loaded and the timer restarts.
                mainHand.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.ofNonEmpty(List.of(ammo)));
            }
            state.drawStartTick = 0;
        }
    }

    /**
     * Consumes one arrow before building the projectile and returns without effect when none is
     * found. Speed is power times 3, so full power gives 3.0.
     */
    private static void shootArrow(ServerLevel world, LivingEntity mannequin,
                                    UUID uuid, LivingEntity enemy, float power) {
        ItemStack arrowStack = findAndConsumeArrow(mannequin, uuid);
        if (arrowStack == null) return;

        Vec3 mEyePos = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        // Aims at one third of the enemy's height measured from its feet, not at its eyes.
        Vec3 eCenter = new Vec3(enemy.getX(), enemy.getY(0.33D), enemy.getZ());
        Vec3 direction = eCenter.subtract(mEyePos);

        ItemStack bowStack = mannequin.getMainHandItem();
        Arrow arrow = new Arrow(world, mannequin, arrowStack.copy(), bowStack);
        arrow.shoot(direction.x, direction.y, direction.z, power * 3.0F, 1.0F);

        if (power >= 1.0F) {
            arrow.setCritArrow(true);
        }
        // Arrows shot this way cannot be picked up.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        world.addFreshEntity(arrow);

        world.playSound(null, mannequin.getX(), mannequin.getY(),
                mannequin.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.NEUTRAL, 1.0F, 1.0F);

        // Animate swing
        ClientboundAnimatePacket packet = new ClientboundAnimatePacket(mannequin, 0);
        for (ServerPlayer tracker : PlayerLookup.tracking(mannequin)) {
            tracker.connection.send(packet);
        }

        // Damage bow durability
        EquipmentSystem.damageMainHandItem(mannequin, 1);
    }

    /**
     * Checks the offhand first, then each storage slot in order, stopping at the first arrow.
     */
    private static boolean hasArrows(LivingEntity mannequin, UUID uuid) {
        if (isArrowItem(mannequin.getOffhandItem())) return true;
        SimpleContainer storage = InventorySystem.getStorage(uuid);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            if (isArrowItem(storage.getItem(i))) return true;
        }
        return false;
    }

    /**
     * Same search as hasArrows, but firework rockets also count.
     */
    private static boolean hasAmmoForCrossbow(LivingEntity mannequin, UUID uuid) {
        if (isCrossbowAmmo(mannequin.getOffhandItem())) return true;
        SimpleContainer storage = InventorySystem.getStorage(uuid);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            if (isCrossbowAmmo(storage.getItem(i))) return true;
        }
        return false;
    }

    /**
     * Takes exactly one arrow, returning a copy of count 1 so the item data is kept. The offhand
     * is drained first. A storage slot emptied by the shrink is set to EMPTY. Returns null when no
     * arrow exists.
     */
    private static ItemStack findAndConsumeArrow(LivingEntity mannequin, UUID uuid) {
        ItemStack offhand = mannequin.getOffhandItem();
        if (isArrowItem(offhand)) {
            ItemStack taken = offhand.copy();
            taken.setCount(1);
            offhand.shrink(1);
            return taken;
        }
        SimpleContainer storage = InventorySystem.getStorage(uuid);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack stack = storage.getItem(i);
            if (isArrowItem(stack)) {
                ItemStack taken = stack.copy();
                taken.setCount(1);
                stack.shrink(1);
                if (stack.isEmpty()) storage.setItem(i, ItemStack.EMPTY);
                return taken;
            }
        }
        return null;
    }

    /**
     * Same order and one-item rule as findAndConsumeArrow, but a firework rocket may be returned
     * as well as an arrow.
     */
    private static ItemStack findAndConsumeAmmo(LivingEntity mannequin, UUID uuid) {
        ItemStack offhand = mannequin.getOffhandItem();
        if (isCrossbowAmmo(offhand)) {
            ItemStack taken = offhand.copy();
            taken.setCount(1);
            offhand.shrink(1);
            return taken;
        }
        SimpleContainer storage = InventorySystem.getStorage(uuid);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack stack = storage.getItem(i);
            if (isCrossbowAmmo(stack)) {
                ItemStack taken = stack.copy();
                taken.setCount(1);
                stack.shrink(1);
                if (stack.isEmpty()) storage.setItem(i, ItemStack.EMPTY);
                return taken;
            }
        }
        return null;
    }

    private static boolean isArrowItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ArrowItem;
    }

    /**
     * Arrows and firework rockets both count as crossbow ammunition.
     */
    private static boolean isCrossbowAmmo(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof ArrowItem
                || stack.getItem() instanceof FireworkRocketItem);
    }

    /**
     * Drops all timers and the in-flight flag, so the next tick starts a fresh draw or charge.
     */
    public static void clearState(UUID uuid) {
        STATES.remove(uuid);
    }
}
