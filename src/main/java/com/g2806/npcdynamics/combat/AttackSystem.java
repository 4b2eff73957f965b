/*
 * Keeps a combat mode and optional guard anchor for each NPC, keyed by UUID, and drives its melee
 * attacks against an enemy chosen elsewhere. init must run first: its lifecycle hooks load the
 * saved modes when the server starts, then save them and clear every in-memory map when it stops.
 * Each tick a caller passes a mannequin and its enemy to handleCombatTick, which turns the
 * mannequin toward the enemy and walks it there. Once close, it starts a swing whose damage lands
 * a few ticks later, then waits out a cooldown. findNearestHostile picks targets from live
 * monsters inside a forward cone, and retaliation targets and companion wolves share the same
 * UUID-keyed state.
 */
package com.g2806.npcdynamics.combat;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.FollowConstants;
import com.g2806.npcdynamics.follow.movement.PathingHelper;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Handles combat behaviors and persisted attack modes.
 */
public final class AttackSystem {
    /**
     * The keys are written to the save file and matched by loadProfiles, so renaming one makes its
     * saved lines get skipped on load; declaration order is also the order cycleMode steps
     * through.
     */
    public enum AttackMode {
        FOLLOW_DEFEND("follow_defend"),
        FOLLOW_ASSIST("follow_assist"),
        GUARD_PERIMETER("guard_perimeter"),
        DISABLED("disabled");

        private final String key;

        AttackMode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Wraps past the last constant, e.g. DISABLED has ordinal 3, (3 + 1) % 4 = 0, so it cycles
         * back to FOLLOW_DEFEND.
         */
        public AttackMode next() {
            int idx = (this.ordinal() + 1) % AttackMode.values().length;
            return AttackMode.values()[idx];
        }
    }

    /**
     * A missing entry reads as tick 0 in handleCombatTick, so a mannequin with no record may swing
     * at once.
     */
    private static final Map<UUID, Long> NEXT_ATTACK_TICK = new ConcurrentHashMap<>();
    /**
     * Holds at most one swing in flight per mannequin; while an entry exists, handleCombatTick
     * starts no new swing.
     */
    private static final Map<UUID, AttackTask> PENDING_ATTACK = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getProfile, so even a read such as getMode adds a DISABLED entry that the
     * next save writes to disk.
     */
    private static final Map<UUID, AttackProfile> PROFILES = new ConcurrentHashMap<>();
    /**
     * Maps a mannequin UUID to its attacker's UUID; the entity itself is looked up only when
     * getRetaliationTarget is called.
     */
    private static final Map<UUID, UUID> RETALIATION_TARGETS = new ConcurrentHashMap<>();
    private static final String STORAGE_FILE = "npcdynamics_attack.dat";
    /**
     * Degrees either side of the body's facing, so the full view cone is 120 degrees wide.
     */
    private static final double FOV_HALF_ANGLE = 60.0;
    /**
     * Set only between server start and stop; mode changes made while it is null are kept in
     * memory but not written to disk.
     */
    private static MinecraftServer activeServer;

    private AttackSystem() {}

    /**
     * The stop hook saves before clearing, so the file holds the final state, and the clears keep
     * one world's transient state from reaching the next server started in the same process.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadProfiles(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            saveProfiles(server);
            PROFILES.clear();
            NEXT_ATTACK_TICK.clear();
            PENDING_ATTACK.clear();
            RETALIATION_TARGETS.clear();
            activeServer = null;
        });
    }

    /**
     * Never returns null: an unknown mannequin gets a new DISABLED profile, which stays in the map
     * from then on.
     */
    private static AttackProfile getProfile(UUID mannequinId) {
        return PROFILES.computeIfAbsent(mannequinId, id -> new AttackProfile());
    }

    public static AttackMode getMode(UUID mannequinId) {
        return getProfile(mannequinId).mode;
    }

    /**
     * Advances to the next mode in declaration order and rewrites the whole save file on every
     * call.
     */
    public static AttackMode cycleMode(UUID mannequinId, ServerLevel world, Vec3 currentPos) {
        AttackProfile profile = getProfile(mannequinId);
        AttackMode next = profile.mode.next();
        applyMode(profile, next, currentPos);
        PROFILES.put(mannequinId, profile);
        // Turning combat off also drops any pending swing and cooldown, so nothing from the old
        // fight carries into a later re-enable.
        if (next == AttackMode.DISABLED) {
            clearState(mannequinId);
        }
        if (activeServer != null) {
            saveProfiles(activeServer);
        }
        return next;
    }

    public static void setMode(UUID mannequinId, AttackMode mode, ServerLevel world, Vec3 currentPos) {
        AttackProfile profile = getProfile(mannequinId);
        applyMode(profile, mode, currentPos);
        PROFILES.put(mannequinId, profile);
        if (mode == AttackMode.DISABLED) {
            clearState(mannequinId);
        }
        if (activeServer != null) {
            saveProfiles(activeServer);
        }
    }

    /**
     * Entering guard mode with a null position keeps any anchor the profile already had; leaving
     * guard mode always drops the anchor.
     */
    private static void applyMode(AttackProfile profile, AttackMode mode, Vec3 currentPos) {
        profile.mode = mode;
        if (mode == AttackMode.GUARD_PERIMETER && currentPos != null) {
            profile.guardAnchor = currentPos;
        } else if (mode != AttackMode.GUARD_PERIMETER) {
            profile.guardAnchor = null;
        }
    }

    /**
     * Each of these mode checks goes through getProfile, so asking about an unknown mannequin
     * creates its DISABLED profile.
     */
    public static boolean isFollowDefend(UUID mannequinId) {
        return getMode(mannequinId) == AttackMode.FOLLOW_DEFEND;
    }

    public static boolean isFollowAssist(UUID mannequinId) {
        return getMode(mannequinId) == AttackMode.FOLLOW_ASSIST;
    }

    public static boolean isGuardMode(UUID mannequinId) {
        return getMode(mannequinId) == AttackMode.GUARD_PERIMETER;
    }

    public static Vec3 getGuardAnchor(UUID mannequinId) {
        return getProfile(mannequinId).guardAnchor;
    }

    /**
     * Neither changes the mode nor saves; the new anchor reaches disk at the next mode change or
     * server stop.
     */
    public static void updateGuardAnchor(UUID mannequinId, Vec3 anchor) {
        AttackProfile profile = getProfile(mannequinId);
        profile.guardAnchor = anchor;
        PROFILES.put(mannequinId, profile);
    }

    /**
     * Reports only profiles that are in guard mode and have an anchor; a guard whose anchor is
     * null is skipped.
     */
    public static void forEachGuard(BiConsumer<UUID, Vec3> consumer) {
        PROFILES.forEach((id, profile) -> {
            if (profile.mode == AttackMode.GUARD_PERIMETER && profile.guardAnchor != null) {
                consumer.accept(id, profile.guardAnchor);
            }
        });
    }

    public static String describeMode(AttackMode mode) {
        return mode.getKey();
    }

    public static void setRetaliationTarget(UUID mannequinId, UUID attackerId) {
        RETALIATION_TARGETS.put(mannequinId, attackerId);
    }

    /**
     * Resolves the stored UUID in the given level; if the entity is not found there, is not living
     * or is dead, the entry is dropped and null returned.
     */
    public static LivingEntity getRetaliationTarget(ServerLevel world, UUID mannequinId) {
        UUID attackerId = RETALIATION_TARGETS.get(mannequinId);
        if (attackerId == null) {
            return null;
        }
        Entity entity = world.getEntity(attackerId);
        if (entity instanceof LivingEntity living && living.isAlive()) {
            return living;
        }
        RETALIATION_TARGETS.remove(mannequinId);
        return null;
    }

    public static void clearRetaliationTarget(UUID mannequinId) {
        RETALIATION_TARGETS.remove(mannequinId);
    }

    public static void forEachRetaliation(BiConsumer<UUID, UUID> consumer) {
        RETALIATION_TARGETS.forEach(consumer);
    }

    /**
     * Clears the anchor only when the stored mode is already DISABLED, so callers set the mode
     * before calling this, as cycleMode and setMode do.
     */
    static void clearState(UUID mannequinId) {
        PENDING_ATTACK.remove(mannequinId);
        NEXT_ATTACK_TICK.remove(mannequinId);
        AttackProfile profile = PROFILES.get(mannequinId);
        if (profile != null && profile.mode == AttackMode.DISABLED) {
            profile.guardAnchor = null;
        }
    }

    /**
     * The order matters: the wolf is pointed at the enemy first, then any due swing is resolved,
     * then the mannequin turns, and only then does it move or start a new swing. A dead enemy
     * returns at once and leaves any pending swing untouched.
     */
    public static void handleCombatTick(ServerLevel world, LivingEntity mannequin, LivingEntity enemy) {
        if (!enemy.isAlive()) {
            return;
        }
        long now = world.getServer().getTickCount();
        UUID mannequinId = mannequin.getUUID();

        // Directly aggro companion wolf so it doesn't need to notice the target separately
        directCompanionWolf(world, mannequinId, enemy);

        // Handle pending swing
        AttackTask task = PENDING_ATTACK.get(mannequinId);
        if (task != null) {
            // A swing resolves on the first call at or after its due tick against the same enemy;
            // 9.0 is 3 blocks squared, and a swing resolved out of range is simply discarded.
            if (now >= task.when && Objects.equals(task.target, enemy.getUUID())) {
                if (mannequin.distanceToSqr(enemy) <= 9.0) {
                    ItemStack weapon = mannequin.getMainHandItem();
                    DamageSource damageSource = world.damageSources().mobAttack(mannequin);
                    // The base damage from the held item is passed through the weapon's
                    // enchantments before it is applied.
                    float dmg = estimateDamage(mannequin);
                    dmg = EnchantmentHelper.modifyDamage(world, weapon, enemy, damageSource, dmg);
                    enemy.hurtServer(world, damageSource, dmg);
                    EnchantmentHelper.doPostAttackEffects(world, enemy, damageSource);
                    // This map stores the earliest tick the next swing may start. A hit gives a
                    // 10-tick cooldown. A swing that lands out of range sets no cooldown, so a
                    // new swing can start as soon as the enemy is close again.
                    NEXT_ATTACK_TICK.put(mannequinId, now + 10);
                    spawnHitFeedback(world, mannequin, enemy);
                    EquipmentSystem.damageMainHandItem(mannequin, 1);
                }
                finishSwing(mannequinId, mannequin);
            } else if (!Objects.equals(task.target, enemy.getUUID()) || !enemy.isAlive()) {
                finishSwing(mannequinId, mannequin);
            }
        }

        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 ePos = new Vec3(enemy.getX(), enemy.getY(), enemy.getZ());
        Vec3 diff = ePos.subtract(mPos);

        // Face target
        float yaw = (float)(Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);

        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 eEye = new Vec3(enemy.getX(), enemy.getEyeY(), enemy.getZ());
        Vec3 eyeDiff = eEye.subtract(mEye);
        double horiz = Math.sqrt(eyeDiff.x * eyeDiff.x + eyeDiff.z * eyeDiff.z);
        // Pitch is negative when the enemy's eyes are higher, e.g. 1 block up and 1 block away
        // gives -45, then it is clamped to the shared head limit.
        float pitch = (float)(-Math.toDegrees(Math.atan2(eyeDiff.y, Math.max(1.0e-6, horiz))));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

       	// This is the full 3D distance between feet. The 2.6 threshold to start a swing is tighter
       	// than the 3-block range the hit is checked against, so the enemy can step back 0.4 blocks
       	// during the windup and still be hit.
       	double dist = diff.length();
		boolean hasShield = mannequin.getOffhandItem().getItem() instanceof ShieldItem;
        	
        	if (dist > 2.6) {
	            // Raise shield when charging (if we have one)
	            if (hasShield && dist <= 8.0 && !mannequin.isUsingItem()) {
	                mannequin.startUsingItem(InteractionHand.OFF_HAND);
	            }
	
	            Vec3 dir = new Vec3(diff.x, 0.0, diff.z).normalize();
	            boolean onGround = mannequin.onGround();
	            if (onGround) {
	                boolean obstacleAhead = PathingHelper.isObstacleAhead(world, mPos, dir);
	                // The upward push happens only while on the ground, so a wall or a target more
	                // than 0.55 blocks higher causes one hop rather than repeated boosts in
	                // mid-air.
	                boolean enemyAbove = ePos.y - mPos.y > 0.55;
	                if (obstacleAhead || enemyAbove) {
	                    mannequin.addDeltaMovement(new Vec3(0.0, 0.55, 0.0));
	                }
	            }
	
	            // Sets the horizontal velocity outright at 0.32 blocks per tick but keeps the
	            // vertical part, so the hop and gravity still apply; hurtMarked makes the new
	            // velocity get sent to clients.
	            double speed = 0.32;
	            Vec3 vel = dir.scale(speed);
	            Vec3 current = mannequin.getDeltaMovement();
	            mannequin.setDeltaMovement(vel.x, current.y, vel.z);
	            mannequin.hurtMarked = true;
	        } else {
	            // Close enough - lower shield if using
	            if (hasShield && mannequin.isUsingItem()) {
	                mannequin.stopUsingItem();
	            }
	            // A swing starts only when the cooldown has passed and none is pending, and its
	            // damage is due 4 ticks later; e.g. a swing at tick 100 lands at 104, which sets
	            // the next allowed start to 114.
	            long nextAllowed = NEXT_ATTACK_TICK.getOrDefault(mannequinId, 0L);
	            if (now >= nextAllowed && !PENDING_ATTACK.containsKey(mannequinId)) {
	                triggerSwing(world, mannequin, diff);
	                PENDING_ATTACK.put(mannequinId, new AttackTask(enemy.getUUID(), now + 4));
	            }
        }
    }

    /**
     * Searches two boxes, each radius blocks wide horizontally and 2 blocks up or down, one around
     * the mannequin and one around the player. Both passes rank by distance from the mannequin, so
     * a monster in both boxes gives the same result twice. The field-of-view test always uses the
     * mannequin's body facing.
     */
    public static LivingEntity findNearestHostile(ServerLevel world, LivingEntity mannequin, Player player, double radius) {
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        AABB box = new AABB(center.x - radius, center.y - 2.0, center.z - radius,
                center.x + radius, center.y + 2.0, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                ent -> ent instanceof Monster && ent.isAlive())) {
            if (!isInFieldOfView(mannequin, e)) {
                continue;
            }
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }

        // Also search around the player to catch mobs outside the mannequin box but near the player
        Vec3 p = new Vec3(player.getX(), player.getY(), player.getZ());
        AABB pbox = new AABB(p.x - radius, p.y - 2.0, p.z - radius,
                p.x + radius, p.y + 2.0, p.z + radius);
        for (LivingEntity e : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), pbox,
                ent -> ent instanceof Monster && ent.isAlive())) {
            if (!isInFieldOfView(mannequin, e)) {
                continue;
            }
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * The box is centred on the given point, such as a guard anchor, but candidates are still
     * ranked by distance from the mannequin and must lie in its view cone.
     */
    public static LivingEntity findNearestHostile(ServerLevel world, LivingEntity mannequin, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - 2.0, center.z - radius,
                center.x + radius, center.y + 2.0, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                ent -> ent instanceof Monster && ent.isAlive())) {
            if (!isInFieldOfView(mannequin, e)) {
                continue;
            }
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * Uses horizontal offset only, so height never affects the result, and a target almost exactly
     * above or below counts as visible. With yaw 0 the facing is +Z: a target at (1, 1) is 45
     * degrees off and visible, while one at (1, 0) is 90 degrees off and is not.
     */
    private static boolean isInFieldOfView(LivingEntity mannequin, Entity target) {
        double dx = target.getX() - mannequin.getX();
        double dz = target.getZ() - mannequin.getZ();
        if (dx * dx + dz * dz < 1.0e-8) {
            return true;
        }
        float bodyYaw = mannequin.yBodyRot;
        double facingX = -Math.sin(Math.toRadians(bodyYaw));
        double facingZ = Math.cos(Math.toRadians(bodyYaw));
        double dot = facingX * dx + facingZ * dz;
        double lenTarget = Math.sqrt(dx * dx + dz * dz);
        double cosAngle = dot / lenTarget;
        double angle = Math.toDegrees(Math.acos(Mth.clamp(cosAngle, -1.0, 1.0)));
        return angle <= FOV_HALF_ANGLE;
    }

    /**
     * Applies the item's attack-damage modifiers for the main-hand slot to a base of 1.0; the
     * result and the empty-hand case are both at least 1.
     */
    private static float estimateDamage(LivingEntity mannequin) {
        ItemStack held = mannequin.getMainHandItem();
        if (held.isEmpty()) {
            return 1.0F;
        }
        ItemAttributeModifiers modifiers = held.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        double damage = modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0, EquipmentSlot.MAINHAND);
        return Math.max(1.0F, (float) damage);
    }

    /**
     * Only the animation, sound and particles happen here; damage is applied later, when
     * handleCombatTick resolves the pending swing.
     */
    private static void triggerSwing(ServerLevel world, LivingEntity mannequin, Vec3 diffToEnemy) {
        // Server-side swing sets animation; also broadcast a swing packet to viewers to ensure client sees animation.
        mannequin.swing(InteractionHand.MAIN_HAND);
        // Action 0 of this packet is the main-hand swing animation.
        ClientboundAnimatePacket swingPacket = new ClientboundAnimatePacket(mannequin, 0);
        for (ServerPlayer viewer : PlayerLookup.tracking(mannequin)) {
            viewer.connection.send(swingPacket);
        }
        boolean holdingSword = mannequin.getMainHandItem().is(ItemTags.SWORDS);
        if (holdingSword) {
            world.playSound(null, mannequin.getX(), mannequin.getY(), mannequin.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.7F, 1.0F);
            // When the enemy is too close to give a direction, the look vector is used, and the
            // sweep particle appears 0.8 blocks ahead at half the mannequin's height.
            Vec3 dir = diffToEnemy.lengthSqr() > 1.0e-6 ? diffToEnemy.normalize() : mannequin.getLookAngle();
            Vec3 sweepPos = new Vec3(mannequin.getX(), mannequin.getY(0.5), mannequin.getZ()).add(dir.scale(0.8));
            world.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    sweepPos.x, sweepPos.y, sweepPos.z,
                    1, 0.1, 0.0, 0.1, 0.0);
        } else {
            world.playSound(null, mannequin.getX(), mannequin.getY(), mannequin.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.7F, 1.0F);
        }
    }

    /**
     * The airborne-and-falling test changes only the sound and particles chosen; the damage
     * already dealt is not changed.
     */
    private static void spawnHitFeedback(ServerLevel world, LivingEntity mannequin, LivingEntity enemy) {
        boolean isCritical = !mannequin.onGround() && mannequin.fallDistance > 0.0
                && !mannequin.isInWater() && !mannequin.onClimbable();
        if (isCritical) {
            world.playSound(null, enemy.getX(), enemy.getY(), enemy.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 0.7F, 1.0F);
            world.sendParticles(ParticleTypes.CRIT, enemy.getX(), enemy.getY(0.5), enemy.getZ(), 5, 0.2, 0.1, 0.2, 0.1);
        } else {
            world.playSound(null, enemy.getX(), enemy.getY(), enemy.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.6F, 1.2F);
        }
    }

    /**
     * Runs on every combat tick, so the wolf is pointed at the mannequin's current enemy each
     * time, but only if it is alive in this level.
     */
    private static void directCompanionWolf(ServerLevel world, UUID mannequinId, LivingEntity enemy) {
        UUID wolfId = NaturalSpawnSystem.getCompanionWolfId(mannequinId);
        if (wolfId == null) {
            return;
        }
        Entity entity = world.getEntity(wolfId);
        if (entity instanceof Mob wolf && wolf.isAlive()) {
            wolf.setTarget(enemy);
        }
    }

    /**
     * Clears only the pending swing; any cooldown set by a hit stays in force.
     */
    private static void finishSwing(UUID mannequinId, LivingEntity mannequin) {
        PENDING_ATTACK.remove(mannequinId);
    }

    /**
     * Records which enemy a swing was aimed at and the server tick at which its damage is due.
     */
    private static final class AttackTask {
        final UUID target;
        final long when;

        AttackTask(UUID target, long when) {
            this.target = target;
            this.when = when;
        }
    }

    /**
     * Defaults match a mannequin that has never been configured: combat off and no anchor.
     */
    private static final class AttackProfile {
        AttackMode mode = AttackMode.DISABLED;
        Vec3 guardAnchor = null;
    }

    /**
     * Each line reads id|mode or id|mode|x|y|z. Blank lines and lines starting with # are skipped,
     * and so is any line with a bad UUID, unknown mode key or unparsable number, since both
     * failures throw IllegalArgumentException. The map is cleared first so profiles from a
     * previously loaded world do not survive.
     */
    private static void loadProfiles(MinecraftServer server) {
        Path file = getStorageFile(server);
        PROFILES.clear();
        if (!Files.exists(file)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so the part count reflects every
                // separator in the line.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length < 2) {
                    continue;
                }
                try {
                    UUID id = UUID.fromString(parts[0]);
                    String modeKey = parts[1];
                    AttackMode mode = null;
                    for (AttackMode m : AttackMode.values()) {
                        if (m.getKey().equals(modeKey)) {
                            mode = m;
                            break;
                        }
                    }
                    if (mode == null) {
                        continue;
                    }
                    AttackProfile profile = new AttackProfile();
                    profile.mode = mode;
                    // An anchor is read only when all three coordinates are present and the first
                    // is non-empty; otherwise the profile loads with its mode alone.
                    if (parts.length >= 5 && !parts[2].isEmpty()) {
                        double gx = Double.parseDouble(parts[2]);
                        double gy = Double.parseDouble(parts[3]);
                        double gz = Double.parseDouble(parts[4]);
                        profile.guardAnchor = new Vec3(gx, gy, gz);
                    }
                    PROFILES.put(id, profile);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to load attack profiles", e);
        }
    }

    /**
     * Rewrites the file from scratch with every profile, including DISABLED ones created by reads;
     * an I/O failure is logged and not thrown to the caller.
     */
    private static void saveProfiles(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (Map.Entry<UUID, AttackProfile> entry : PROFILES.entrySet()) {
                    AttackProfile p = entry.getValue();
                    StringBuilder sb = new StringBuilder();
                    sb.append(entry.getKey()).append("|").append(p.mode.getKey());
                    if (p.guardAnchor != null) {
                        sb.append("|").append(p.guardAnchor.x)
                          .append("|").append(p.guardAnchor.y)
                          .append("|").append(p.guardAnchor.z);
                    }
                    writer.write(sb.toString());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save attack profiles", e);
        }
    }

    /**
     * Gives each world its own file under the server directory, in npcdynamics/<sanitized level
     * name>/.
     */
    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory().resolve("npcdynamics").resolve(levelName).resolve(STORAGE_FILE);
    }

    /**
     * A null or blank name becomes "default", and every character outside letters, digits, dot,
     * underscore and hyphen becomes an underscore, e.g. "My World!" gives "My_World_".
     */
    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
