/*
 * Connects mannequins to server events and runs their behaviour on every server tick. init
 * registers callbacks for attacks, entity use, damage and death, then hooks tick to the end of
 * each server tick. Each tick runs pose processing and then the follow loop. The loop sorts
 * follower/player pairs so each player's followers form a trail in join order. It then runs guard,
 * retaliation, home-farming, shield timers and home ticks, in that order. State shared between the
 * callbacks and the tick lives in static concurrent maps keyed by UUID: join order, pending assist
 * targets, shield block expiry and boat dismount timers.
 */
package com.g2806.npcdynamics.follow;

import com.g2806.npcdynamics.combat.AttackSystem;
import com.g2806.npcdynamics.combat.EquipmentSystem;
import com.g2806.npcdynamics.combat.HealingSystem;
import com.g2806.npcdynamics.combat.RangedCombatSystem;
import com.g2806.npcdynamics.follow.experience.ExperienceSystem;
import com.g2806.npcdynamics.follow.farming.FarmingAssistSystem;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.mining.MiningAssistSystem;
import com.g2806.npcdynamics.follow.movement.FollowMovement;
import com.g2806.npcdynamics.follow.treecutting.TreeCuttingAssistSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.MannequinUtil;
import com.g2806.npcdynamics.mannequin.behavior.PoseBehaviorSystem;
import com.g2806.npcdynamics.mannequin.navigation.DoorNavigationSystem;
import com.g2806.npcdynamics.network.NPCMenuNetworking;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Registers mannequin event callbacks and runs follow, guard, retaliation and home-farming ticks each server tick. */
public final class FollowManager {
    /**
     * Static-only holder; it is never instantiated.
     */
    private FollowManager() {}

    /**
     * Sequence number for each mannequin from when it joined a follow group. Within one player's
     * group, lower numbers lead the trail. Entries are dropped in clearFollowTransientState.
     */
    private static final Map<UUID, Long> FOLLOW_JOIN_ORDER = new ConcurrentHashMap<>();
    /**
     * Monotonic counter that hands out join numbers, so a later join always sorts after an earlier
     * one.
     */
    private static final AtomicLong FOLLOW_SEQUENCE = new AtomicLong();
    /**
     * Gap in blocks between consecutive trail followers. It is used both to compute a follower's
     * target point and as its follow distance.
     */
    private static final double FOLLOW_TRAIL_SPACING = 1.8;

    /**
     * Keyed by player UUID and holding the monster that player last hit. A new hit replaces the
     * previous request.
     */
    private static final Map<UUID, AssistRequest> ASSIST_REQUESTS = new ConcurrentHashMap<>();
    /**
     * At 20 ticks per second, an assist request lasts 5 seconds after the hit.
     */
    private static final int ASSIST_DURATION_TICKS = 100;
    /**
     * Server tick at which each on-hit shield block ends. While an entry exists, lowerChargeShield
     * leaves the shield raised.
     */
    private static final Map<UUID, Long> SHIELD_BLOCK_UNTIL = new ConcurrentHashMap<>();
    private static final int SHIELD_BLOCK_TICKS = 60;
    /**
     * Tick at which a mannequin left in a boat gets off, set once the player is out of their boat.
     */
    private static final Map<UUID, Long> BOAT_DISMOUNT_AT = new ConcurrentHashMap<>();
    private static final int BOAT_DISMOUNT_DELAY = 40;
    /**
     * Each mannequin checks for torch placement once every 80 ticks, staggered by its UUID.
     */
    private static final int TORCH_CHECK_INTERVAL = 80;
    /**
     * Block light at the feet must be below 7 before a torch is placed.
     */
    private static final int TORCH_LIGHT_THRESHOLD = 7;

    /**
     * Equipment slots emptied into the world when a mannequin dies, in this order.
     */
    private static final EquipmentSlot[] DROP_SLOTS = new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
    };

    /**
     * Starts the experience system first, then gives PoseBehaviorSystem a provider backed by
     * FollowAssignments so pose code can ask about follow state. After that it registers the event
     * callbacks and the tick handler.
     */
    public static void init() {
        ExperienceSystem.init();
        PoseBehaviorSystem.configureFollowStateProvider(new PoseBehaviorSystem.FollowStateProvider() {
            @Override
            public boolean hasFollowTarget(UUID mannequinId) {
                return FollowAssignments.hasFollowTarget(mannequinId);
            }

            @Override
            public UUID getFollowTarget(UUID mannequinId) {
                return FollowAssignments.getFollowTarget(mannequinId);
            }
        });

        // Records a player's melee hit on a monster as an assist request for that player's
        // assisting followers. It always returns PASS, so the attack itself goes ahead unchanged.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!(world instanceof ServerLevel serverWorld)) {
                return InteractionResult.PASS;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (!(entity instanceof LivingEntity living)) {
                return InteractionResult.PASS;
            }
            if (MannequinUtil.isMannequin(entity)) {
                return InteractionResult.PASS;
            }
            if (!(living instanceof Monster)) {
                return InteractionResult.PASS;
            }
            recordAssistHit(serverWorld, serverPlayer, living);
            return InteractionResult.PASS;
        });

        // Only the main-hand event is handled, so one click does not open the menu twice. The
        // client returns SUCCESS without acting, and the server does the actual work.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!MannequinUtil.isMannequin(entity)) {
                return InteractionResult.PASS;
            }
            if (world.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // Any right-click from a server player marks the mannequin persistent, whatever menu
            // follows.
            NaturalSpawnSystem.markPersistent(entity.getUUID());
            ItemStack heldItem = player.getItemInHand(InteractionHand.MAIN_HAND);
            // Holding a name tag opens the reskin screen instead of the follow menu.
            if (heldItem.is(Items.NAME_TAG)) {
                NPCMenuNetworking.sendOpenReskin(serverPlayer, entity.getUUID());
                return InteractionResult.SUCCESS;
            }
            FollowCommands.openMenu(serverPlayer, (LivingEntity) entity);
            return InteractionResult.SUCCESS;
        });

        // Returning false cancels the damage. Player hits on peaceful difficulty are dropped
        // before any retaliation, healing or shield logic runs. A monster attacker always becomes
        // the retaliation target. Other living attackers, players included, only do so for
        // mannequins that NaturalSpawnSystem reports as natural.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!MannequinUtil.isMannequin(entity)) {
                return true;
            }
            if (source.getEntity() instanceof Player && entity.level().getDifficulty() == Difficulty.PEACEFUL) {
                return false;
            }
            // If a hostile attacked the mannequin, mark it as a retaliation target
            if (source.getEntity() instanceof Monster monsterAttacker) {
                AttackSystem.setRetaliationTarget(entity.getUUID(), monsterAttacker.getUUID());
            } else if (source.getEntity() instanceof LivingEntity livingAttacker && !(livingAttacker instanceof Player) && NaturalSpawnSystem.isNatural(entity.getUUID())) {
                AttackSystem.setRetaliationTarget(entity.getUUID(), livingAttacker.getUUID());
            } else if (source.getEntity() instanceof Player playerAttacker && NaturalSpawnSystem.isNatural(entity.getUUID())) {
                AttackSystem.setRetaliationTarget(entity.getUUID(), playerAttacker.getUUID());
            }

            // Healing is told about every hit that was not cancelled above, even when no
            // retaliation target was set.
            HealingSystem.onDamageTaken(entity.getUUID(), amount);
            ItemStack offhand = entity.getOffhandItem();
            // The shield goes up only if nothing is in use already. A second hit during an active
            // block therefore does not extend SHIELD_BLOCK_UNTIL.
            if (!entity.isUsingItem() && !offhand.isEmpty() && offhand.getItem() instanceof ShieldItem) {
                // Face the attacker before raising the shield
                if (source.getEntity() != null) {
                    Vec3 mPos = new Vec3(entity.getX(), entity.getY(), entity.getZ());
                    Vec3 aPos = new Vec3(source.getEntity().getX(), source.getEntity().getY(), source.getEntity().getZ());
                    Vec3 diff = aPos.subtract(mPos);
                    // Converts the direction to Minecraft yaw, where 0 faces +Z. Example: an
                    // attacker straight along +Z gives atan2(1,0)=90°, minus 90 = 0. One along +X
                    // gives 0 - 90 = -90, which faces +X.
                    float yaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0D);

                    entity.setYRot(yaw);
                    entity.setYBodyRot(yaw);
                    entity.setYHeadRot(yaw);
                }

                // The block lasts 60 ticks from the hit. processShieldBlocking then lowers it and
                // removes the entry.
                long blockUntil = entity.level().getServer().getTickCount() + SHIELD_BLOCK_TICKS;
                SHIELD_BLOCK_UNTIL.put(entity.getUUID(), blockUntil);
                entity.startUsingItem(InteractionHand.OFF_HAND);
            }
            return true;
        });

        // A dead mannequin drops its gear and has its pose and spawn-system state cleared.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (!MannequinUtil.isMannequin(entity)) {
                return;
            }
            dropMannequinEquipment(entity);
            PoseBehaviorSystem.onMannequinRemoved(entity);
            NaturalSpawnSystem.onDeath(entity);
        });

        // Runs tick once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(FollowManager::tick);
    }
    /**
     * Ordering matters. Pose processing comes first, then the follow loop, and only then guard,
     * retaliation and home farming. Those later steps each skip mannequins that have a follow
     * target.
     */
    private static void tick(MinecraftServer server) {
        PoseBehaviorSystem.processPassiveCrouch(server);
        PoseBehaviorSystem.processCrouchReplays(server);
        PoseBehaviorSystem.processIdleBehavior(server);
        // The loop works on a copy of the mannequin-to-player assignments, so it can clear
        // assignments while iterating.
        ArrayList<Map.Entry<UUID, UUID>> snapshot = FollowAssignments.snapshot();
        if (!snapshot.isEmpty()) {
            for (Map.Entry<UUID, UUID> entry : snapshot) {
                // Gives a join number to any follower that lacks one, placing it after all
                // existing followers.
                FOLLOW_JOIN_ORDER.computeIfAbsent(entry.getKey(), id -> FOLLOW_SEQUENCE.getAndIncrement());
            }
            // Sorts by player UUID first, so each player's followers are contiguous. Within a
            // group it sorts by join number, earliest first.
            snapshot.sort((left, right) -> {
                int cmp = left.getValue().compareTo(right.getValue());
                if (cmp != 0) {
                    return cmp;
                }
                long orderA = FOLLOW_JOIN_ORDER.getOrDefault(left.getKey(), Long.MAX_VALUE);
                long orderB = FOLLOW_JOIN_ORDER.getOrDefault(right.getKey(), Long.MAX_VALUE);
                return Long.compare(orderA, orderB);
            });

            // previousFollower is the trail member ahead of the current one and is reset whenever
            // a new player's group starts. Example: A (join 0) and B (join 3) follow P. A follows
            // P, and B trails A at 1.8 blocks.
            UUID currentPlayerId = null;
            LivingEntity previousFollower = null;
            for (Map.Entry<UUID, UUID> entry : snapshot) {
                UUID mannequinId = entry.getKey();
                UUID playerId = entry.getValue();
                if (!playerId.equals(currentPlayerId)) {
                    currentPlayerId = playerId;
                    previousFollower = null;
                }
                EntityLookup.FoundEntity found = EntityLookup.findMannequin(server, mannequinId);
                // A missing or dead mannequin loses its assignment and all transient follow state.
                if (found == null || !found.entity().isAlive()) {
                    FollowAssignments.clear(mannequinId);
                    clearFollowTransientState(mannequinId);
                    continue;
                }
                ServerLevel world = found.world();
                // The player is found even in another dimension, which enables the cross-dimension
                // snap below.
                Player player = world.getPlayerInAnyDimension(playerId);
                if (player == null || player.isRemoved()) {
                    FollowAssignments.clear(mannequinId);
                    clearFollowTransientState(mannequinId);
                    continue;
                }
                LivingEntity mannequin = found.entity();

                // If the player changed dimension, snap the mannequin behind them
                if (!found.world().dimension().equals(player.level().dimension())) {
                    if (player.level() instanceof ServerLevel targetLevel) {
                        Vec3 pPos = new Vec3(player.getX(), player.getY(), player.getZ());
                        Vec3 behind = player.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.5);
                        Vec3 tp = pPos.add(behind.x, 0.0D, behind.z);
                        TeleportTransition transition = new TeleportTransition(targetLevel, tp, Vec3.ZERO, player.getYRot(), player.getXRot(), TeleportTransition.DO_NOTHING);
                        mannequin.teleport(transition);
                    }
                    // The snapped mannequin still counts as a trail member, so the next follower
                    // trails it.
                    previousFollower = mannequin;
                    continue;
                }

                // Pickups, torch placement and taming run every tick before any branch can end
                // this mannequin's turn.
                EquipmentSystem.tryPickUpSword(world, mannequin);
                ExperienceSystem.collectNearbyExperience(world, mannequin);
                InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
                pickupNearbyArrows(world, mannequin, mannequinId);
                tryPlaceTorch(world, mannequin, mannequinId);

                // A new wolf-taming attempt starts only every 200 ticks, while tickTaming advances
                // any taming already in progress every tick.
                int tamingInterval = 200;
                if (server.getTickCount() % tamingInterval == 0) {
                    NaturalSpawnSystem.tryTameNearbyWolf(world, mannequin, mannequinId);
                }
                NaturalSpawnSystem.tickTaming(world, mannequin, mannequinId);

                // Boat handling comes before combat and follow movement
                if (handleBoatRiding(world, mannequin, mannequinId, player)) {
                    previousFollower = mannequin;
                    continue;
                }

                // FOLLOW_DEFEND looks for the nearest hostile within 10 blocks, relative to the
                // player. FOLLOW_ASSIST takes the monster the player recently hit. Other modes
                // start with no target.
                LivingEntity combatTarget = null;
                AttackSystem.AttackMode mode = AttackSystem.getMode(mannequin.getUUID());
                if (mode == AttackSystem.AttackMode.FOLLOW_DEFEND) {
                    combatTarget = AttackSystem.findNearestHostile(world, mannequin, player, 10.0);
                } else if (mode == AttackSystem.AttackMode.FOLLOW_ASSIST) {
                    combatTarget = resolveAssistTarget(world, playerId, player);
                }

                // Fall back to the retaliation target
                if (combatTarget == null) {
                    LivingEntity retaliationTarget = AttackSystem.getRetaliationTarget(world, mannequinId);
                    if (retaliationTarget != null && retaliationTarget.isAlive() && mannequin.distanceToSqr(retaliationTarget) < 256.0) {
                        combatTarget = retaliationTarget;
                    }
                }

                boolean enemyNearby = combatTarget != null;
                // A true result means healing claimed this tick, so combat and movement are
                // skipped.
                if (HealingSystem.tick(world, mannequin, mannequinId, enemyNearby)) {
                    previousFollower = mannequin;
                    continue;
                }

                // Gear is pulled from storage first, so the ranged check sees any weapon just
                // equipped.
                if (combatTarget != null) {
                    EquipmentSystem.tryEquipFromStorage(mannequin, mannequinId);
                    PoseBehaviorSystem.updateFollowPose(world, mannequin, player, false);
                    if (RangedCombatSystem.isHoldingRangedWeapon(mannequin)) {
                        RangedCombatSystem.handleRangedTick(world, mannequin, combatTarget);
                    } else {
                        AttackSystem.handleCombatTick(world, mannequin, combatTarget);
                    }
                    previousFollower = mannequin;
                    continue;
                }
                // With no target, a shield raised for combat comes down unless an on-hit block is
                // still timed.
                lowerChargeShield(mannequin, mannequinId);

                Vec3 mannequinPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
                Vec3 playerPos = new Vec3(player.getX(), player.getY(), player.getZ());
                DoorNavigationSystem.handleDoorInteraction(world, mannequin, player, mannequinPos, playerPos);

                // Assists are tried in a fixed priority: mining, then farming, then tree cutting.
                // The first one that reports busy claims the tick and blocks movement.
                boolean miningBusy = handleMiningAssist(world, mannequin, player, mannequinId);
                if (miningBusy) {
                    previousFollower = mannequin;
                    continue;
                }

                boolean farmingBusy = handleFarmingAssist(world, mannequin, player, mannequinId);
                if (farmingBusy) {
                    previousFollower = mannequin;
                    continue;
                }

                boolean treeBusy = handleTreeCuttingAssist(world, mannequin, player, mannequinId);
                if (treeBusy) {
                    previousFollower = mannequin;
                    continue;
                }

                // The threshold is 40 when any assist is enabled; otherwise NaN is passed.
                boolean assistEnabled = MiningAssistSystem.isMiningEnabled(mannequinId)
                        || FarmingAssistSystem.isFarmingEnabled(mannequinId)
                        || TreeCuttingAssistSystem.isEnabled(mannequinId);
                // Teleport to the player when far away only while an assist mode is enabled
                double teleportThreshold = assistEnabled
                        ? 40.0
                        : Double.NaN;

                // The trail leader follows the player at 2 blocks. Each later follower aims 1.8
                // blocks short of the one ahead, along the line between them. Example: ahead at
                // (10,0,0) and self at (6,0,0) gives a desired point of (8.2,0,0). When the two
                // are almost on top of each other (squared distance ≤ 1e-4), the leader's own
                // position is used, because normalizing a near-zero vector is unstable.
                if (previousFollower == null) {
                    FollowMovement.followEntityTick(world, mannequin, player, null, 2.0, teleportThreshold);
                } else {
                    Vec3 leaderPos = new Vec3(previousFollower.getX(), previousFollower.getY(), previousFollower.getZ());
                    Vec3 toLeader = leaderPos.subtract(mannequinPos);
                    Vec3 desiredPos = leaderPos;
                    if (toLeader.lengthSqr() > 1.0E-4) {
                        desiredPos = leaderPos.subtract(toLeader.normalize().scale(FOLLOW_TRAIL_SPACING));
                    }
                    FollowMovement.followEntityTick(world, mannequin, previousFollower, desiredPos, FOLLOW_TRAIL_SPACING, teleportThreshold);
                }

                PoseBehaviorSystem.updateFollowPose(world, mannequin, player, false);
                previousFollower = mannequin;
            }
        }

        processGuardMode(server);
        processRetaliation(server);
        processFarmingAtHomes(server);
        processShieldBlocking(server);
        HomeSystem.tick(server);
    }

    /**
     * Returns the player's assist target, or null. Requests that have expired or whose target is
     * missing from this level or dead are removed. A target more than 14 blocks from the player
     * returns null but keeps the request, so it can apply again once the player is closer.
     */
    private static LivingEntity resolveAssistTarget(ServerLevel world, UUID playerId, Player player) {
        AssistRequest req = ASSIST_REQUESTS.get(playerId);
        if (req == null) {
            return null;
        }
        long now = world.getServer().getTickCount();
        if (now > req.expiryTick) {
            ASSIST_REQUESTS.remove(playerId);
            return null;
        }
        Entity entity = world.getEntity(req.targetId);
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
            ASSIST_REQUESTS.remove(playerId);
            return null;
        }
        if (player != null) {
            double maxSq = 14.0 * 14.0;
            if (living.distanceToSqr(player) > maxSq) {
                return null;
            }
        }
        return living;
    }

    /**
     * Guards that have a follow target are left to the follow loop. A guard without an anchor
     * anchors at its current spot, which is stored. Enemies are searched within 20 blocks of the
     * anchor. With no enemy, the guard walks back to the anchor at speed 0.6.
     */
    private static void processGuardMode(MinecraftServer server) {
        AttackSystem.forEachGuard((mannequinId, anchor) -> {
            if (FollowAssignments.getFollowTarget(mannequinId) != null) {
                return;
            }
            EntityLookup.FoundEntity found = EntityLookup.findMannequin(server, mannequinId);
            if (found == null || found.entity().isRemoved()) {
                return;
            }
            ServerLevel world = found.world();
            LivingEntity mannequin = found.entity();
            ExperienceSystem.collectNearbyExperience(world, mannequin);
            Vec3 anchorVec = anchor != null ? anchor : new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
            AttackSystem.updateGuardAnchor(mannequinId, anchorVec);
            LivingEntity enemy = AttackSystem.findNearestHostile(world, mannequin, anchorVec, 20.0);
            if (HealingSystem.tick(world, mannequin, mannequinId, enemy != null)) {
                return;
            }
            if (enemy != null) {
                EquipmentSystem.tryEquipFromStorage(mannequin, mannequinId);
                if (RangedCombatSystem.isHoldingRangedWeapon(mannequin)) {
                    RangedCombatSystem.handleRangedTick(world, mannequin, enemy);
                } else {
                    AttackSystem.handleCombatTick(world, mannequin, enemy);
                }
                return;
            }
            lowerChargeShield(mannequin, mannequinId);
            FollowMovement.moveTowardsPoint(world, mannequin, anchorVec, 0.6);
        });
    }

    /**
     * Handles retaliation only for mannequins that neither follow nor guard. A missing mannequin
     * has its target cleared.
     */
    private static void processRetaliation(MinecraftServer server) {
        AttackSystem.forEachRetaliation((mannequinId, attackerId) -> {
            if (FollowAssignments.getFollowTarget(mannequinId) != null) {
                return; // Only process mannequins that aren't following
            }
            if (AttackSystem.isGuardMode(mannequinId)) {
                return; // Let processGuardMode handle it if they are explicitly guarding
            }

            EntityLookup.FoundEntity found = EntityLookup.findMannequin(server, mannequinId);
            if (found == null || found.entity().isRemoved()) {
                AttackSystem.clearRetaliationTarget(mannequinId);
                return;
            }

            ServerLevel world = found.world();
            LivingEntity mannequin = found.entity();
            LivingEntity enemy = AttackSystem.getRetaliationTarget(world, mannequinId);

            // The fight continues while the enemy is alive and within 16 blocks. Otherwise the
            // target is cleared and the shield lowered, so retaliation ends once the enemy gets
            // away.
            if (enemy != null && enemy.isAlive() && !(mannequin.distanceToSqr(enemy) > 256.0)) {
                if (HealingSystem.tick(world, mannequin, mannequinId, true)) {
                    return;
                }
                EquipmentSystem.tryEquipFromStorage(mannequin, mannequinId);
                if (RangedCombatSystem.isHoldingRangedWeapon(mannequin)) {
                    RangedCombatSystem.handleRangedTick(world, mannequin, enemy);
                } else {
                    AttackSystem.handleCombatTick(world, mannequin, enemy);
                }
            } else {
                AttackSystem.clearRetaliationTarget(mannequinId);
                lowerChargeShield(mannequin, mannequinId);
            }
        });
    }

    /** A shield raised for a charge comes down once there is no target; the on-hit block keeps its own timer. */
    private static void lowerChargeShield(LivingEntity mannequin, UUID mannequinId) {
        // An on-hit block has an entry in SHIELD_BLOCK_UNTIL and is left for processShieldBlocking
        // to end.
        if (mannequin.getUseItem().getItem() instanceof ShieldItem && !SHIELD_BLOCK_UNTIL.containsKey(mannequinId)) {
            mannequin.stopUsingItem();
        }
    }

    /**
     * Farms around the home position only for farming-enabled mannequins that don't follow anyone,
     * have a home, have attack mode DISABLED and are in the home's dimension. When farming is
     * idle, a mannequin more than 0.6 blocks from home (0.36 = 0.6²) walks back. Otherwise its
     * horizontal velocity is cut to 40% each tick so it settles.
     */
    private static void processFarmingAtHomes(MinecraftServer server) {
        FarmingAssistSystem.forEachEnabled(mannequinId -> {
            if (FollowAssignments.getFollowTarget(mannequinId) != null) {
                return;
            }
            HomeSystem.HomeAnchor home = HomeSystem.getHome(mannequinId);
            if (home == null) {
                return;
            }
            if (AttackSystem.getMode(mannequinId) != AttackSystem.AttackMode.DISABLED) {
                return;
            }
            EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
            if (found == null || found.entity() == null || found.entity().isRemoved()) {
                return;
            }
            if (!found.world().dimension().equals(home.dimension())) {
                return;
            }
            Vec3 origin = home.position();
            boolean busy = FarmingAssistSystem.handle(found.world(), found.entity(), mannequinId, origin, null);
            if (!busy) {
                double distanceSq = found.entity().distanceToSqr(origin);
                if (distanceSq > 0.36) {
                    FollowMovement.moveTowardsPoint(found.world(), found.entity(), origin, 0.45);
                } else {
                    found.entity().setDeltaMovement(found.entity().getDeltaMovement().multiply(0.4, 1.0, 0.4));
                }
            }
        });
    }

    private static boolean handleMiningAssist(ServerLevel world, LivingEntity mannequin, Player player, UUID mannequinId) {
        return MiningAssistSystem.handle(world, mannequin, player, mannequinId);
    }

    /**
     * While following, farming centres on the player's position. The player is passed only when it
     * is a ServerPlayer, and null otherwise.
     */
    private static boolean handleFarmingAssist(ServerLevel world, LivingEntity mannequin, Player player, UUID mannequinId) {
        Vec3 origin = new Vec3(player.getX(), player.getY(), player.getZ());
        return FarmingAssistSystem.handle(world, mannequin, mannequinId, origin, player instanceof ServerPlayer ? player : null);
    }

    private static boolean handleTreeCuttingAssist(ServerLevel world, LivingEntity mannequin, Player player, UUID mannequinId) {
        return TreeCuttingAssistSystem.handle(world, mannequin, player, mannequinId);
    }

    /**
     * Returns true when the caller should skip the rest of the follow loop. That happens while the
     * mannequin rides the player's boat or waits out the dismount delay after the player has got
     * off.
     */
    private static boolean handleBoatRiding(ServerLevel world, LivingEntity mannequin, UUID mannequinId, Player player) {
        boolean playerInBoat = player.getVehicle() instanceof AbstractBoat;
        boolean mannequinInBoat = mannequin.getVehicle() instanceof AbstractBoat;
        long now = world.getServer().getTickCount();

        if (mannequinInBoat && !playerInBoat) {
            Long dismountTick = BOAT_DISMOUNT_AT.get(mannequinId);
            if (dismountTick == null) {
                // The first tick after the player leaves their boat starts the delay. Example: now
                // = 1000 gives a dismount at 1040, and the mannequin stays seated until then.
                BOAT_DISMOUNT_AT.put(mannequinId, now + BOAT_DISMOUNT_DELAY);
                return true;
            }
            if (now < dismountTick) {
                return true; // still waiting for the dismount timer
            }
            // Timer expired, dismount now
            BOAT_DISMOUNT_AT.remove(mannequinId);
            // After getting off, the mannequin is moved to the player, and hurtMarked marks the
            // movement so clients are updated.
            mannequin.stopRiding();
            mannequin.removeVehicle();
            mannequin.teleportTo(player.getX(), player.getY(), player.getZ());
            mannequin.hurtMarked = true;
            // Return false so the rest of the follow loop runs after dismount
            return false;
        }

        // Not on a boat timer — mannequin is either not in boat or player is in boat
        BOAT_DISMOUNT_AT.remove(mannequinId);

        // If the mannequin is more than 2 blocks from the player's boat (4 = 2²), it is teleported
        // to the boat before mounting. If startRiding fails, false is returned and normal
        // following runs.
        if (playerInBoat) {
            AbstractBoat boat = (AbstractBoat) player.getVehicle();
            if (!mannequinInBoat) {
                double dist = mannequin.distanceToSqr(boat);
                if (dist > 4.0) {
                    mannequin.teleportTo(boat.getX(), boat.getY(), boat.getZ());
                }
                mannequinInBoat = mannequin.startRiding(boat);
            }
            return mannequinInBoat;
        }

        // Neither on boat — proceed with normal follow
        return false;
    }

    /**
     * Collects live arrows with ALLOWED pickup within 2.5 blocks of the bounding box into storage.
     * Storage is fetched only when the first eligible arrow is found. An arrow is discarded only
     * when its whole stack fit.
     */
    private static void pickupNearbyArrows(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        AABB search = mannequin.getBoundingBox().inflate(2.5);
        SimpleContainer storage = null;
        for (AbstractArrow arrow : world.getEntitiesOfClass(AbstractArrow.class, search)) {
            if (!arrow.isAlive()) {
                continue;
            }
            if (arrow.pickup != AbstractArrow.Pickup.ALLOWED) {
                continue;
            }
            ItemStack arrowStack = arrow.getPickupItemStackOrigin();
            if (arrowStack.isEmpty()) {
                continue;
            }
            if (storage == null) {
                storage = InventorySystem.getStorage(mannequinId);
            }
            ItemStack remainder = storage.addItem(arrowStack.copy());
            if (remainder.isEmpty()) {
                arrow.discard();
            }
        }
    }

    /**
     * Lowers the held item of each mannequin whose block time has passed and removes its entry in
     * the same pass. Entries for mannequins that can no longer be found are still removed.
     */
    private static void processShieldBlocking(MinecraftServer server) {
        if (SHIELD_BLOCK_UNTIL.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        SHIELD_BLOCK_UNTIL.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) {
                return false;
            }
            EntityLookup.FoundEntity found = EntityLookup.findMannequin(server, entry.getKey());
            if (found != null && !found.entity().isRemoved()) {
                found.entity().stopUsingItem();
            }
            return true;
        });
    }

    private static void tryPlaceTorch(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        long now = world.getServer().getTickCount();
        // Adding the UUID's low bits spreads mannequins across different ticks. Java's % can be
        // negative here, but the sum still hits a multiple of 80 exactly once every 80 ticks.
        if ((now + mannequinId.getLeastSignificantBits()) % TORCH_CHECK_INTERVAL != 0) return;

        BlockPos feetPos = BlockPos.containing(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        // A torch needs three things: darkness at the feet, air to place into and a sturdy top
        // face on the block below.
        if (world.getBrightness(LightLayer.BLOCK, feetPos) >= TORCH_LIGHT_THRESHOLD) return;
        if (!world.getBlockState(feetPos).isAir()) return;

        BlockPos below = feetPos.below();
        if (!world.getBlockState(below).isFaceSturdy(world, below, Direction.UP)) return;

        // A torch in the off hand is used first; otherwise the first torch stack in storage.
        ItemStack torchSource = null;

        ItemStack offhand = mannequin.getOffhandItem();
        if (!offhand.isEmpty() && offhand.is(Items.TORCH)) {
            torchSource = offhand;
        } else {
            SimpleContainer storage = InventorySystem.getStorage(mannequinId);
            for (int i = 0; i < storage.getContainerSize(); i++) {
                ItemStack slot = storage.getItem(i);
                if (!slot.isEmpty() && slot.is(Items.TORCH)) {
                    torchSource = slot;
                    break;
                }
            }
        }

        if (torchSource == null) return;

        // Flag 3 notifies neighbours and sends the change to clients. shrink then takes one torch
        // from the same stack object the mannequin holds.
        world.setBlock(feetPos, Blocks.TORCH.defaultBlockState(), 3);
        torchSource.shrink(1);
    }

    /**
     * Each non-empty slot drops a copy and is then emptied, so every item drops once. Afterwards
     * the storage, the experience and the state kept by the other systems for this UUID are
     * cleared.
     */
    private static void dropMannequinEquipment(LivingEntity mannequin) {
        if (!(mannequin.level() instanceof ServerLevel serverWorld)) {
            return;
        }
        HealingSystem.clearState(mannequin.getUUID());
        NaturalSpawnSystem.cancelTaming(serverWorld, mannequin);
        for (EquipmentSlot slot : DROP_SLOTS) {
            ItemStack stack = mannequin.getItemBySlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            mannequin.spawnAtLocation(serverWorld, stack.copy());
            mannequin.setItemSlot(slot, ItemStack.EMPTY);
        }
        PoseBehaviorSystem.clearPoseState(mannequin.getUUID());
        DoorNavigationSystem.clearDoorState(mannequin.getUUID());
        InventorySystem.dropStorageContents(serverWorld, mannequin);
        ExperienceSystem.dropExperience(serverWorld, mannequin);
        MiningAssistSystem.removeProfile(mannequin.getUUID());
        FarmingAssistSystem.removeProfile(mannequin.getUUID());
        TreeCuttingAssistSystem.removeProfile(mannequin.getUUID());
        RangedCombatSystem.clearState(mannequin.getUUID());
        AttackSystem.clearRetaliationTarget(mannequin.getUUID());
        SHIELD_BLOCK_UNTIL.remove(mannequin.getUUID());
    }

    /**
     * Stores the player's hit target with an expiry of 100 ticks from now, replacing any earlier
     * request.
     */
    private static void recordAssistHit(ServerLevel world, ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Monster)) {
            return;
        }
        ASSIST_REQUESTS.put(player.getUUID(), new AssistRequest(target.getUUID(), world.getServer().getTickCount() + ASSIST_DURATION_TICKS));
    }

    /**
     * Clears the state a mannequin builds up while following, including its join number and boat
     * timer. It does not clear the follow assignment itself; callers such as the tick loop do that
     * separately.
     */
    static void clearFollowTransientState(UUID mannequinId) {
        FOLLOW_JOIN_ORDER.remove(mannequinId);
        BOAT_DISMOUNT_AT.remove(mannequinId);
        PoseBehaviorSystem.clearPoseState(mannequinId);
        DoorNavigationSystem.clearDoorState(mannequinId);
        MiningAssistSystem.resetState(mannequinId);
        FarmingAssistSystem.resetState(mannequinId);
        TreeCuttingAssistSystem.resetState(mannequinId);
        HealingSystem.clearState(mannequinId);
        RangedCombatSystem.clearState(mannequinId);
    }

    /**
     * Gives a fresh join number, putting the mannequin at the end of its player's trail even if it
     * had an earlier number.
     */
    static void recordFollowJoin(UUID mannequinId) {
        FOLLOW_JOIN_ORDER.put(mannequinId, FOLLOW_SEQUENCE.getAndIncrement());
    }

    /**
     * Immutable pairing of the targeted entity's UUID with the tick after which the request
     * lapses.
     */
    private static final class AssistRequest {
        final UUID targetId;
        final long expiryTick;

        AssistRequest(UUID targetId, long expiryTick) {
            this.targetId = targetId;
            this.expiryTick = expiryTick;
        }
    }
}
