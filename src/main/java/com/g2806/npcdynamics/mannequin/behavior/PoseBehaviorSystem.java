package com.g2806.npcdynamics.mannequin.behavior;

import com.g2806.npcdynamics.follow.FollowConstants;
import com.g2806.npcdynamics.follow.movement.PathingHelper;
import com.g2806.npcdynamics.mannequin.MannequinUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tick-driven pose logic for mannequins. Three quick crouches aimed at a mannequin replay three
 * crouch pulses. Idle mannequins sleep in beds at night or watch nearby players, and mannequins
 * with a follow target take their pose from the target player. All timing uses the server tick
 * count, which every level shares.
 */
public final class PoseBehaviorSystem {
    private static final int TRIPLE_CROUCH_WINDOW_TICKS = 100; // ~5s
    private static final int REPLAY_DELAY_TICKS = 20;          // ~1s
    private static final double NEAR_RADIUS = 5.0;
    private static final double LOOK_DOT_MIN = 0.9;            // close to straight ahead

    private static final int CROUCH_COOLDOWN_TICKS = 100; // 5s cooldown
    private static final int FOLLOW_CROUCH_DELAY_TICKS = 40; // 2s delay before entering on follow
    private static final int FOLLOW_CROUCH_RELEASE_DELAY_TICKS = 20; // 1s delay before exiting
    private static final double IDLE_GAZE_RADIUS = 8.0; // blocks for nearest player gaze while standing idle
    private static final int SLEEP_BED_SEARCH_RADIUS = 10; // blocks for bed search radius
    private static final double SLEEP_APPROACH_SPEED = 0.28; // blocks/tick while approaching a bed
    private static final double SLEEP_ARRIVAL_DISTANCE = 1.6; // blocks to bed head to start sleeping

    public interface FollowStateProvider {
        boolean hasFollowTarget(UUID mannequinId);
        UUID getFollowTarget(UUID mannequinId);
    }

    private static final Map<UUID, SneakTracker> PLAYER_SNEAK = new ConcurrentHashMap<>();
    private static final Map<UUID, CrouchReplayTask> REPLAY_TASKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CROUCH_TRIGGER_TICK = new ConcurrentHashMap<>();
    // Tracks when follow-crouch started per mannequin
    private static final Map<UUID, Long> FOLLOW_CROUCH_REQUEST_TICK = new ConcurrentHashMap<>();
    // Tracks last tick when crouch was active; used to delay exit
    private static final Map<UUID, Long> FOLLOW_CROUCH_RELEASE_TICK = new ConcurrentHashMap<>();
    // Owner-level reservation for beds: each mannequin may reserve at most one free bed head
    private static final Map<UUID, BlockPos> BED_RESERVATIONS = new ConcurrentHashMap<>();
    private static FollowStateProvider followStateProvider;

    private PoseBehaviorSystem() {}

    /**
     * A null provider, which is also the default, means no mannequin has a follow target.
     */
    public static void configureFollowStateProvider(FollowStateProvider provider) {
        followStateProvider = provider;
    }

    private static boolean hasFollowTarget(UUID mannequinId) {
        return followStateProvider != null && followStateProvider.hasFollowTarget(mannequinId);
    }

    private static UUID getFollowTarget(UUID mannequinId) {
        return followStateProvider != null ? followStateProvider.getFollowTarget(mannequinId) : null;
    }

    public static void processPassiveCrouch(MinecraftServer server) {
        for (ServerLevel world : server.getAllLevels()) {
            long now = world.getServer().getTickCount();
            for (ServerPlayer player : world.players()) {
                SneakTracker tracker = PLAYER_SNEAK.computeIfAbsent(player.getUUID(), id -> new SneakTracker());

                boolean sneaking = player.isShiftKeyDown();
                if (sneaking && !tracker.lastSneaking) {
                    // rising edge
                    tracker.recordEdge(now);
                }
                tracker.lastSneaking = sneaking;

                // The tracker is reset only on a successful trigger. Three quick crouches
                // therefore stay armed until the window has passed since the last one, and looking
                // at a mannequin within that time can still fire.
                if (!tracker.hasTripleWithin(TRIPLE_CROUCH_WINDOW_TICKS, now)) continue;

                LivingEntity mannequin = findLookedMannequin(world, player, NEAR_RADIUS, LOOK_DOT_MIN);
                if (mannequin == null) continue;

                UUID mId = mannequin.getUUID();
                UUID mapped = getFollowTarget(mId);
                // A mannequin with no entry defaults to tick 0, so during the first 100 server
                // ticks every mannequin counts as cooling down.
                long last = LAST_CROUCH_TRIGGER_TICK.getOrDefault(mId, 0L);
                boolean cooldown = (now - last) < CROUCH_COOLDOWN_TICKS;
                // Skips the player mapped as this mannequin's follow target, a mannequin with a
                // replay already queued, and one still cooling down.
                if ((mapped != null && mapped.equals(player.getUUID())) || REPLAY_TASKS.containsKey(mId) || cooldown) continue;

                // start delayed crouch replay
                REPLAY_TASKS.put(mId, CrouchReplayTask.startAt(now + REPLAY_DELAY_TICKS));
                LAST_CROUCH_TRIGGER_TICK.put(mId, now);
                // Clearing the edges means a new trigger needs three fresh crouches.
                tracker.reset();
            }
        }
    }

    public static void processCrouchReplays(MinecraftServer server) {
        if (REPLAY_TASKS.isEmpty()) return;
        // Iterates a copy of the keys because entries are removed during the loop.
        for (UUID mannequinId : new ArrayList<>(REPLAY_TASKS.keySet())) {
            CrouchReplayTask task = REPLAY_TASKS.get(mannequinId);
            if (task == null) continue;
            LivingEntity mannequin = findMannequin(server, mannequinId);
            // A mannequin not found in any level drops its task.
            if (mannequin == null || mannequin.isRemoved()) {
                REPLAY_TASKS.remove(mannequinId);
                continue;
            }
            ServerLevel world = (ServerLevel) mannequin.level();
            long now = world.getServer().getTickCount();
            // Before startTick, during the 20-tick delay after a trigger, this branch runs every
            // tick and keeps the mannequin uncrouched.
            if (!task.isActive(now)) {
                // Ensure we don't leave the mannequin crouched if task got canceled oddly
                mannequin.setShiftKeyDown(false);
                continue;
            }

            // Apply current phase pose to animate crouch pulses
            task.tickPhase();
            if (task.inOnPhase) {
                mannequin.setShiftKeyDown(true);
                mannequin.setPose(Pose.CROUCHING);
            } else {
                mannequin.setShiftKeyDown(false);
                mannequin.setPose(Pose.STANDING);
            }

            if (task.isFinished()) {
                mannequin.setShiftKeyDown(false);
                mannequin.setPose(Pose.STANDING);
                REPLAY_TASKS.remove(mannequinId);
                // The cooldown restarts when the replay ends, so the next trigger needs 100 ticks
                // after the last pulse, not after the triple crouch.
                LAST_CROUCH_TRIGGER_TICK.put(mannequinId, now);
            } else {
                REPLAY_TASKS.put(mannequinId, task);
            }
        }
    }

    public static void processIdleBehavior(MinecraftServer server) {
        for (ServerLevel world : server.getAllLevels()) {
            boolean night = isNight(world);
            AABB region = gatherPlayerRegion(world);
            if (region == null) continue;
            for (LivingEntity mannequin : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), region,
                    MannequinUtil::isMannequin)) {
                // Mannequins with a follow target are skipped here; their pose comes from
                // updateFollowPose.
                if (hasFollowTarget(mannequin.getUUID())) continue;
                // Skip if currently replaying crouch behavior
                CrouchReplayTask replay = REPLAY_TASKS.get(mannequin.getUUID());
                // A queued replay does not block idle behavior until its start tick.
                if (replay != null && replay.isActive(world.getServer().getTickCount())) continue;

                if (night) {
                    BlockPos mPos = BlockPos.containing(mannequin.getX(), mannequin.getY(), mannequin.getZ());
                    BlockPos bed = findOrReserveFreeBedHead(world, mannequin, mPos, SLEEP_BED_SEARCH_RADIUS);
                    if (bed != null) {
                        approachBedAndMaybeSleep(world, mannequin, bed);
                    } else {
                        // If sleeping or no bed available, ensure awake and start gazing
                        wakeMannequin(mannequin);
                        updateIdleGaze(world, mannequin);
                    }
                } else {
                    // Daytime or non-night: ensure awake and start gazing
                    wakeMannequin(mannequin);
                    updateIdleGaze(world, mannequin);
                }
            }
        }
    }

    public static void updateFollowPose(ServerLevel world, LivingEntity mannequin, Player target, boolean allowSleep) {
        // Crouch replay overrides follow pose briefly
        CrouchReplayTask replay = REPLAY_TASKS.get(mannequin.getUUID());
        // The replay takes over only once its start tick is reached; during the delay the normal
        // follow pose still applies.
        if (replay != null && replay.isActive(world.getServer().getTickCount())) {
            if (replay.inOnPhase) {
                mannequin.setSwimming(false);
                mannequin.setShiftKeyDown(true);
                if (mannequin.getPose() != Pose.CROUCHING) {
                    mannequin.setPose(Pose.CROUCHING);
                }
            } else {
                mannequin.setSwimming(false);
                mannequin.setShiftKeyDown(false);
                if (mannequin.getPose() != Pose.STANDING) {
                    mannequin.setPose(Pose.STANDING);
                }
            }
            return;
        }

        // If the mannequin is gliding (no gravity, airborne and moving), prioritize the fall-flying pose
        if (isGliding(mannequin)) {
            // Explicitly clear conflicting poses so follow-state does not override
            mannequin.setSwimming(false);
            mannequin.setShiftKeyDown(false);
            if (mannequin.getPose() != Pose.FALL_FLYING) {
                mannequin.setPose(Pose.FALL_FLYING);
            }
            return;
        }

        boolean inWater = mannequin.isInWater();
        boolean headUnderwater = mannequin.isUnderWater();
        boolean playerSwimming = target.isSwimming();

        // Priority is swimming, then night sleep, then sneak-driven crouch. The sleeping pose here
        // is set without a bed; wakeMannequin resets such a pose later.
        Pose desired;
        if ((inWater && headUnderwater) || (inWater && playerSwimming)) {
            desired = Pose.SWIMMING;
        } else if (allowSleep && isNight(world)) {
            desired = Pose.SLEEPING;
        } else {
            double distSq = mannequin.distanceToSqr(target);
            desired = resolveFollowPoseWithDelay(world, mannequin, target, distSq);
        }

        // Ensure conflicting flags are cleared
        mannequin.setSwimming(desired == Pose.SWIMMING);
        mannequin.setShiftKeyDown(desired == Pose.CROUCHING);

        if (mannequin.getPose() != desired) {
            mannequin.setPose(desired);
        }
    }

    /**
     * Drops every per-mannequin entry but does not wake a sleeping mannequin, unlike
     * onMannequinRemoved.
     */
    public static void clearPoseState(UUID mannequinId) {
        FOLLOW_CROUCH_REQUEST_TICK.remove(mannequinId);
        FOLLOW_CROUCH_RELEASE_TICK.remove(mannequinId);
        REPLAY_TASKS.remove(mannequinId);
        LAST_CROUCH_TRIGGER_TICK.remove(mannequinId);
        releaseBedReservation(mannequinId);
    }

    /**
     * Returns true if the given mannequin is currently sleeping or has reserved/is heading to a bed.
     */
    public static boolean isSleepingOrHeadedToBed(LivingEntity mannequin) {
        if (mannequin == null) return false;
        if (mannequin.isSleeping()) return true;
        return BED_RESERVATIONS.containsKey(mannequin.getUUID());
    }

    /**
     * Releases any bed reservation for the given mannequin id.
     */
    public static void releaseBedReservation(UUID mannequinId) {
        BED_RESERVATIONS.remove(mannequinId);
    }

    public static void onMannequinRemoved(LivingEntity mannequin) {
        if (mannequin == null) return;
        // Attempt to stop sleeping to properly free the bed block
        if (mannequin.isSleeping()) {
            // Failures are ignored so the reservation is released either way.
            try { mannequin.stopSleeping(); } catch (Throwable ignored) {}
        }
        releaseBedReservation(mannequin.getUUID());
    }

    private static LivingEntity findMannequin(MinecraftServer server, UUID mannequinId) {
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(mannequinId);
            // Returns any living entity with that UUID; isMannequin is not checked here.
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    private static LivingEntity findLookedMannequin(ServerLevel world, Player player, double radius, double dotMin) {
        Vec3 pPos = new Vec3(player.getX(), player.getY(), player.getZ());
        Vec3 look = player.getLookAngle().normalize();
        // Vertical reach is only ±2 blocks around the feet. The radius check below trims this slab
        // to a 5-block sphere.
        AABB box = new AABB(pPos.x - radius, pPos.y - 2.0, pPos.z - radius, pPos.x + radius, pPos.y + 2.0, pPos.z + radius);
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), box, MannequinUtil::isMannequin)) {
            Vec3 ePos = new Vec3(e.getX(), e.getY(), e.getZ());
            Vec3 to = ePos.subtract(pPos);
            double distSq = to.lengthSqr();
            if (distSq > radius * radius) continue;
            Vec3 dir = to.normalize();
            // A dot of at least 0.9 means within about 26 degrees of the look direction, measured
            // from the player's feet, not the eyes. Among matches the nearest wins.
            double dot = look.dot(dir);
            if (dot >= dotMin && distSq < bestSq) {
                best = e;
                bestSq = distSq;
            }
        }
        return best;
    }

    private static Pose resolveFollowPoseWithDelay(ServerLevel world, LivingEntity mannequin, Player target, double distSq) {
        UUID mId = mannequin.getUUID();
        boolean closeEnough = distSq <= (NEAR_RADIUS * NEAR_RADIUS);
        boolean playerSneaking = target.isShiftKeyDown();
        long now = world.getServer().getTickCount();

        if (closeEnough && playerSneaking) {
            // Start or continue timer
            long start = FOLLOW_CROUCH_REQUEST_TICK.computeIfAbsent(mId, id -> now);
            // Example: sneaking within 5 blocks from tick 1000 gives a crouch at 1040. The release
            // tick is refreshed on every crouched tick, so if sneaking stops at 1100 the mannequin
            // stays crouched until 1119.
            if (now - start >= FOLLOW_CROUCH_DELAY_TICKS) {
                FOLLOW_CROUCH_RELEASE_TICK.put(mId, now);
                // Apply crouch after delay
                return Pose.CROUCHING;
            } else {
                // Not yet entered; do not crouch
                return Pose.STANDING;
            }
        } else {
            // Player not sneaking or not close: reset request timer
            FOLLOW_CROUCH_REQUEST_TICK.remove(mId);
            // If we were previously crouched, require a delay before standing up
            Long lastSneak = FOLLOW_CROUCH_RELEASE_TICK.get(mId);
            if (lastSneak == null) {
                return Pose.STANDING;
            }
            long since = now - lastSneak;
            if (since >= FOLLOW_CROUCH_RELEASE_DELAY_TICKS) {
                // Delay elapsed; allow standing
                FOLLOW_CROUCH_RELEASE_TICK.remove(mId);
                return Pose.STANDING;
            } else {
                // Keep crouched briefly to avoid flicker
                return Pose.CROUCHING;
            }
        }
    }

    private static boolean isNight(ServerLevel world) {
        long t = world.getOverworldClockTime() % 24000L;
        // Night is ticks 13000 to 23000, inclusive, of each 24000-tick day.
        return t >= 13000L && t <= 23000L;
    }

    private static AABB gatherPlayerRegion(ServerLevel world) {
        AABB region = null;
        for (ServerPlayer p : world.players()) {
            Vec3 pp = new Vec3(p.getX(), p.getY(), p.getZ());
            // Reaches 128 blocks horizontally and 64 vertically around each player.
            AABB box = new AABB(pp.x - 128, pp.y - 64, pp.z - 128, pp.x + 128, pp.y + 64, pp.z + 128);
            // minmax gives one box enclosing every player's box, so with players far apart it also
            // covers the space between them. With no players the result stays null and the level
            // is skipped.
            region = region == null ? box : region.minmax(box);
        }
        return region;
    }

    private static boolean isGliding(LivingEntity mannequin) {
        if (!(mannequin.isNoGravity())) return false;

        if (mannequin.onGround()) return false;

        if (mannequin.isInWater() || mannequin.isSwimming()) return false;

        Vec3 velocity = mannequin.getDeltaMovement();
        // Needs a speed above 0.1 blocks/tick (0.01 is its square), with no gravity, off the
        // ground and out of water.
        return velocity.lengthSqr() > 0.01;
    }

    private static BlockPos findOrReserveFreeBedHead(ServerLevel world, LivingEntity mannequin, BlockPos origin, int radius) {
        UUID id = mannequin.getUUID();
        BlockPos existing = BED_RESERVATIONS.get(id);
        // This check ignores OCCUPIED, so a mannequin sleeping in its own reserved bed keeps the
        // reservation. Only a position that is no longer a bed head is dropped.
        if (existing != null && isValidBedHead(world, existing)) {
            return existing;
        }
        // Drop invalid, try new reservation
        if (existing != null) BED_RESERVATIONS.remove(id);

        int r = Math.max(1, radius);
        BlockPos best = null;
        int bestDist = Integer.MAX_VALUE;
        // Scans a 21x5x21 box (2205 block reads at radius 10) on every tick with no valid
        // reservation. Distance is the squared block offset. On ties the first position in dy, dx,
        // dz order wins because the comparison is strict.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockState state = world.getBlockState(pos);
                    if (!state.is(BlockTags.BEDS) || !(state.getBlock() instanceof BedBlock)) continue;
                    if (state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                    if (state.getValue(BedBlock.OCCUPIED)) continue;
                    // Checking every other reservation is what keeps a bed head held by at most
                    // one mannequin.
                    if (isReservedByOther(pos, id)) continue;
                    int dist = dx * dx + dy * dy + dz * dz;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos;
                    }
                }
            }
        }
        if (best != null) {
            BED_RESERVATIONS.put(id, best.immutable());
        }
        return best;
    }

    private static boolean isValidBedHead(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return false;
        return state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private static boolean isReservedByOther(BlockPos pos, UUID selfId) {
        for (Map.Entry<UUID, BlockPos> entry : BED_RESERVATIONS.entrySet()) {
            if (entry.getKey().equals(selfId)) continue;
            if (pos.equals(entry.getValue())) return true;
        }
        return false;
    }

    private static void approachBedAndMaybeSleep(ServerLevel world, LivingEntity mannequin, BlockPos bedPos) {
        if (mannequin.isSleeping()) {
            // Zeroing velocity every tick keeps a sleeping mannequin from drifting off the bed.
            mannequin.setDeltaMovement(Vec3.ZERO);
            // hurtMarked makes the server send the changed velocity to clients.
            mannequin.hurtMarked = true;
            return;
        }

        // Face the bed approximately and move horizontally toward it
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 target = new Vec3(bedPos.getX() + 0.5, bedPos.getY(), bedPos.getZ() + 0.5);
        Vec3 diff = target.subtract(mPos);

        // atan2 gives the angle from +X, and subtracting 90 turns it into Minecraft yaw, where 0
        // faces +Z. Example: a bed straight along +Z gives atan2(1, 0) = 90, so the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        // Pitch toward a point slightly above the bed position
        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 tPos = new Vec3(target.x, target.y + 0.4, target.z);
        Vec3 eyeDiff = tPos.subtract(mEye);
        double horiz = Math.sqrt((diff.x * diff.x) + (diff.z * diff.z));
        // Negated because positive pitch looks down. The 1e-6 floor keeps the horizontal term
        // positive directly above or below, which gives ±90 before the clamp to ±60.
        float pitch = (float) (-Math.toDegrees(Math.atan2(eyeDiff.y, Math.max(1e-6, horiz))));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

        double dist = Math.sqrt((diff.x * diff.x) + (diff.z * diff.z));
        // Arrival uses horizontal distance only, so a bed within 1.6 blocks sideways starts sleep
        // whatever the height difference.
        if (dist <= SLEEP_ARRIVAL_DISTANCE) {
            mannequin.setShiftKeyDown(false);
            mannequin.setSwimming(false);
            mannequin.setDeltaMovement(Vec3.ZERO);
            // Start sleeping at bed head
            mannequin.startSleeping(bedPos);
            mannequin.hurtMarked = true;
            return;
        }

        Vec3 dir = new Vec3(diff.x, 0, diff.z).normalize();
        boolean onGround = mannequin.onGround();
        if (onGround) {
            boolean obstacleAhead = PathingHelper.isObstacleAhead(world, mPos, dir);
            // A 0.55 upward push is added only on the ground, when an obstacle is ahead or the bed
            // head is more than 0.55 above the feet.
            boolean bedAbove = (target.y - mPos.y) > 0.55;
            if (obstacleAhead || bedAbove) {
                mannequin.addDeltaMovement(new Vec3(0.0, 0.55, 0.0));
            }
        }

        Vec3 current = mannequin.getDeltaMovement();
        Vec3 vel = dir.scale(SLEEP_APPROACH_SPEED);
        // Horizontal speed is replaced by 0.28 blocks/tick toward the bed while vertical velocity
        // is kept, so gravity and the push above still act.
        mannequin.setDeltaMovement(vel.x, current.y, vel.z);
        mannequin.hurtMarked = true;
    }

    private static void wakeMannequin(LivingEntity mannequin) {
        if (mannequin.isSleeping()) {
            try {
                // Errors from stopSleeping are swallowed so the reservation release below still
                // runs.
                mannequin.stopSleeping();
            } catch (Throwable ignored) {
            }
        } else if (mannequin.getPose() == Pose.SLEEPING) {
            mannequin.setPose(Pose.STANDING);
            mannequin.setShiftKeyDown(false);
            mannequin.setSwimming(false);
        }
        // Release bed reservation when not attempting to sleep
        releaseBedReservation(mannequin.getUUID());
    }

    private static void updateIdleGaze(ServerLevel world, LivingEntity mannequin) {
        // Don't gaze if sleeping or swimming
        if (mannequin.getPose() == Pose.SLEEPING || mannequin.isSwimming()) return;
        if (hasFollowTarget(mannequin.getUUID())) return;
        CrouchReplayTask replay = REPLAY_TASKS.get(mannequin.getUUID());
        if (replay != null && replay.isActive(world.getServer().getTickCount())) return;

        // Find nearest non-spectator player within gaze radius
        double bestSq = IDLE_GAZE_RADIUS * IDLE_GAZE_RADIUS;
        ServerPlayer nearest = null;
        for (ServerPlayer p : world.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            double sq = p.distanceToSqr(mannequin);
            // Comparing with <= makes the 8-block radius inclusive, and among equal distances the
            // later player in the list wins.
            if (sq <= bestSq) {
                bestSq = sq;
                nearest = p;
            }
        }
        if (nearest == null) return;

        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 pEye = new Vec3(nearest.getX(), nearest.getEyeY(), nearest.getZ());
        Vec3 diff = pEye.subtract(mEye);
        float yawTo = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        float pitchTo = (float) (-Math.toDegrees(Math.atan2(diff.y, Math.max(1e-6, horiz))));

        // Turn body only if diff large to look more natural: keep yBody adaptive
        float bodyYaw = mannequin.yBodyRot;
        float delta = Mth.wrapDegrees(yawTo - bodyYaw);
        // The head always tracks the player. The body and yaw turn only when the target is more
        // than 25 degrees off the body, with the angle wrapped to -180..180.
        if (Math.abs(delta) > FollowConstants.HEAD_TURN_BODY_ALIGN_THRESHOLD) {
            mannequin.setYRot(yawTo);
            mannequin.setYBodyRot(yawTo);
        }
        mannequin.setYHeadRot(yawTo);
        mannequin.setXRot(Mth.clamp(pitchTo, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));
    }

    // Tracker of recent rising edges
    private static final class SneakTracker {
        boolean lastSneaking = false;
        private final ArrayList<Long> edges = new ArrayList<>(3);

        void recordEdge(long tick) {
            edges.add(tick);
            while (edges.size() > 3) edges.remove(0);
        }

        /**
         * Only the last three rising edges are kept. Example: edges at 10, 50 and 105 span 95
         * ticks, which is within a 100-tick window, and count until tick 205.
         */
        boolean hasTripleWithin(int window, long now) {
            if (edges.size() < 3) return false;
            long first = edges.get(edges.size() - 3);
            long last = edges.get(edges.size() - 1);
            return (last - first) <= window && (now - last) <= window;
        }

        void reset() { edges.clear(); }
    }

    // Delayed replay that performs a few perceptible crouch pulses
    private static final class CrouchReplayTask {
        private static final int ON_DUR = 8; // ~0.4s crouched
        private static final int OFF_DUR = 8; // ~0.4s up

        final long startTick;
        int pulsesRemaining; // number of crouch pulses
        boolean inOnPhase;
        int phaseTicksLeft;

        private CrouchReplayTask(long startTick, int pulses) {
            this.startTick = startTick;
            this.pulsesRemaining = pulses;
            this.inOnPhase = true;
            this.phaseTicksLeft = ON_DUR;
        }

        static CrouchReplayTask startAt(long startTick) {
            return new CrouchReplayTask(startTick, 3);
        }

        boolean isActive(long now) {
            return now >= startTick && pulsesRemaining > 0;
        }

        boolean isFinished() {
            return pulsesRemaining <= 0;
        }

        /**
         * Each phase lasts 8 calls: the counter runs from 8 down to 0 and the switch happens on
         * the call that reaches 0. Three pulses of 8 on plus 8 off take 48 ticks after the start
         * tick. The last OFF phase leaves inOnPhase false, so a finished mannequin ends standing.
         */
        void tickPhase() {
            if (pulsesRemaining <= 0) return;
            if (phaseTicksLeft > 0) {
                phaseTicksLeft--;
                if (phaseTicksLeft > 0) return;
            }
            // Switch phase
            if (inOnPhase) {
                // completed an ON phase
                inOnPhase = false;
                phaseTicksLeft = OFF_DUR;
            } else {
                // completed an OFF phase => one crouch pulse completed
                pulsesRemaining--;
                if (pulsesRemaining > 0) {
                    inOnPhase = true;
                    phaseTicksLeft = ON_DUR;
                }
            }
        }
    }
}
