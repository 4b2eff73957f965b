/*
 * Drives a mannequin that fells trees near its player, one server tick at a time, using a
 * per-mannequin TreeProfile kept in a concurrent map. Each call to handle picks up loose drops
 * first, then finds the nearest column of at least two logs and flood-fills its logs and leaves
 * into a queue. It walks within reach of each queued block, holds still while a break timer runs,
 * and destroys the block when the timer ends. Search retries and a per-target timeout are tracked
 * in server ticks. toggleTreeCutting must enable a profile before handle does anything.
 */
package com.g2806.npcdynamics.follow.treecutting;

import com.g2806.npcdynamics.combat.EquipmentSystem;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.movement.FollowMovement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lets the mannequin cut down trees near the player while tree cutting mode is
 * active. The system hunts for the nearest tree and keeps a queue of its logs
 * and leaves to remove.
 */
public final class TreeCuttingAssistSystem {

    /**
     * One profile per mannequin UUID, created only by toggleTreeCutting; handle and the other
     * lookups do nothing for an id with no entry.
     */
    private static final Map<UUID, TreeProfile> PROFILES = new ConcurrentHashMap<>();

    /**
     * The search scans a 21 by 21 block area around the player's block, nine layers tall, about
     * 3,969 positions per search.
     */
    private static final int SEARCH_RADIUS = 10;
    private static final int SEARCH_VERTICAL = 4;
    /**
     * Caps how many logs and leaves one flood fill collects, so a large or merged canopy stops at
     * 128 blocks.
     */
    private static final int MAX_TREE_BLOCKS = 128;
    /**
     * Compared against squared horizontal distance (9.0), so height difference never keeps the
     * mannequin walking.
     */
    private static final double STOP_DISTANCE = 3.0;
    /**
     * 800 ticks; every step that makes progress pushes abandonTick forward, so only a target stuck
     * this long is dropped.
     */
    private static final long TARGET_TIMEOUT_TICKS = 20L * 40L;
    private static final long RETRY_DELAY_TICKS = 40L;

    private TreeCuttingAssistSystem() {
    }

    /**
     * Processes the tree cutting routine for a single tick.
     *
     * @return {@code true} when tree cutting actions consumed the tick so other systems can respect it.
     */
    public static boolean handle(ServerLevel world, LivingEntity mannequin, Player player, UUID mannequinId) {
        TreeProfile profile = PROFILES.get(mannequinId);
        if (profile == null || !profile.enabled || player == null) {
            return false;
        }

        // Losing the axe mid-tree drops the whole queue and holds off the next search for
        // RETRY_DELAY_TICKS, while the mode stays enabled.
        ItemStack tool = mannequin.getMainHandItem();
        if (!hasAxe(tool)) {
            profile.clearAll();
            profile.nextSearchTick = world.getServer().getTickCount() + RETRY_DELAY_TICKS;
            return false;
        }

        InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);

        long currentTick = world.getServer().getTickCount();

        // Gives up on a tree that has made no progress before abandonTick, for example when the
        // target cannot be reached.
        if (profile.hasTarget() && currentTick > profile.abandonTick) {
            profile.clearAll();
        }

        if (!profile.hasTarget()) {
            // Loose collectible items take priority over finding a new tree, and the tick counts
            // as used while any remain in range.
            if (gatherNearbyItems(world, mannequin, mannequinId)) {
                profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
                return true;
            }
            if (currentTick < profile.nextSearchTick) {
                return false;
            }

            BlockPos playerPos = BlockPos.containing(player.getX(), player.getY(), player.getZ());
            BlockPos treeBase = findNearbyTreeBase(world, playerPos);
            if (treeBase == null) {
                profile.nextSearchTick = currentTick + RETRY_DELAY_TICKS;
                return false;
            }

            // An empty result is not expected from a base that is itself a log, but the check
            // keeps a changed world from leaving an empty queue.
            ArrayDeque<BlockPos> tree = collectTree(world, treeBase);
            if (tree.isEmpty()) {
                profile.nextSearchTick = currentTick + RETRY_DELAY_TICKS;
                return false;
            }

            // setTree already discards queued blocks that are no longer log or leaf, so it can
            // still end with no target.
            profile.setTree(world, tree);
            if (!profile.hasTarget()) {
                profile.nextSearchTick = currentTick + RETRY_DELAY_TICKS;
                return false;
            }
            profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
        }

        BlockPos targetPos = profile.currentTarget;
        // The world is read each tick, so a target broken or replaced since it was chosen is
        // skipped rather than cut.
        BlockState state = world.getBlockState(targetPos);
        // A block that is not log or leaf is skipped without spending the tick's mining progress
        // on it.
        if (state.isAir() || !(state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES))) {
            profile.selectNextTarget(world);
            profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
            return profile.hasTarget();
        }

        Vec3 targetCenter = Vec3.atCenterOf(targetPos);
        faceToward(mannequin, targetCenter);

        double horizontalDx = targetCenter.x - mannequin.getX();
        double horizontalDz = targetCenter.z - mannequin.getZ();
        double horizontalDistanceSq = horizontalDx * horizontalDx + horizontalDz * horizontalDz;

        if (horizontalDistanceSq > STOP_DISTANCE * STOP_DISTANCE) {
            // Moving out of reach restarts the break timer, so the mannequin has to stay within
            // reach for the full break time.
            profile.resetMiningProgress();
            Vec3 flatTarget = new Vec3(targetCenter.x, mannequin.getY(), targetCenter.z);
            FollowMovement.moveTowardsPoint(world, mannequin, flatTarget, 1.5);
            profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
            return true;
        }

        dampenHorizontalMotion(mannequin);

        // A zero miningStartTick marks "not yet started", so the break time is computed once per
        // target, from the axe held at that moment.
        if (profile.miningStartTick == 0L) {
            profile.miningStartTick = currentTick;
            profile.ticksRequired = computeBreakTicks(world, mannequin, targetPos, state);
            profile.lastSwingTick = currentTick;
            profile.nextParticleTick = currentTick;
        }

        // Integer.MAX_VALUE comes from computeBreakTicks for an unbreakable block, which is
        // skipped instead of mined forever.
        if (profile.ticksRequired <= 0 || profile.ticksRequired == Integer.MAX_VALUE) {
            profile.selectNextTarget(world);
            profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
            return profile.hasTarget();
        }

        // The arm swings every 10 ticks and particles appear every 4 ticks while the timer runs.
        if (currentTick - profile.lastSwingTick >= 10L) {
            mannequin.swing(InteractionHand.MAIN_HAND);
            profile.lastSwingTick = currentTick;
        }
        if (currentTick >= profile.nextParticleTick) {
            spawnBreakParticles(world, targetPos, state);
            profile.nextParticleTick = currentTick + 4L;
        }

        // For example, mining started at tick 100 with ticksRequired 20 breaks the block on tick
        // 120.
        if (currentTick - profile.miningStartTick >= profile.ticksRequired) {
            // Durability and drop pickup apply only when the block was actually destroyed; the
            // queue still advances on failure.
            if (world.destroyBlock(targetPos, true, mannequin)) {
                InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
                EquipmentSystem.damageMainHandItem(mannequin, 1);
            }
            profile.selectNextTarget(world);
            profile.abandonTick = currentTick + TARGET_TIMEOUT_TICKS;
            // When the tree is finished, the next search waits RETRY_DELAY_TICKS while the
            // mannequin starts gathering the items that fell.
            if (!profile.hasTarget()) {
                profile.nextSearchTick = currentTick + RETRY_DELAY_TICKS;
                gatherNearbyItems(world, mannequin, mannequinId);
                return false;
            }
        }

        return true;
    }

    /**
     * Toggles tree cutting for a given mannequin entity.
     *
     * @return {@code true} if the mode was toggled, {@code false} if enabling failed for lack of an axe.
     */
    public static boolean toggleTreeCutting(ServerPlayer player, LivingEntity mannequin, UUID mannequinId) {
        TreeProfile profile = PROFILES.computeIfAbsent(mannequinId, id -> new TreeProfile());
        boolean enable = !profile.enabled;
        // Disabling never needs an axe; only enabling is refused, and then the profile stays as it
        // was.
        if (enable && !hasAxe(mannequin.getMainHandItem())) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.treecutting_needs_axe"), true);
            return false;
        }

        profile.enabled = enable;
        profile.clearAll();
        // A zero nextSearchTick lets the next handle call search right away instead of waiting for
        // an earlier delay.
        profile.nextSearchTick = 0L;
        player.sendSystemMessage(Component.translatable(enable
                ? "npcdynamics.message.treecutting_enabled"
                : "npcdynamics.message.treecutting_disabled"), true);
        return true;
    }

    public static boolean isEnabled(UUID mannequinId) {
        TreeProfile profile = PROFILES.get(mannequinId);
        return profile != null && profile.enabled;
    }

    /**
     * Drops the current tree and search delay but leaves the enabled flag unchanged.
     */
    public static void resetState(UUID mannequinId) {
        TreeProfile profile = PROFILES.get(mannequinId);
        if (profile != null) {
            profile.clearAll();
            profile.nextSearchTick = 0L;
        }
    }

    public static void removeProfile(UUID mannequinId) {
        PROFILES.remove(mannequinId);
    }

    private static boolean hasAxe(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ItemTags.AXES);
    }

    /**
     * A base is a log with no log below and a log above, so single logs and the upper parts of
     * trunks never qualify. The nearest base by squared distance to the player's block wins, and
     * ties keep the first one found in dx, dz, dy loop order.
     */
    private static BlockPos findNearbyTreeBase(ServerLevel world, BlockPos center) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                for (int dy = -SEARCH_VERTICAL; dy <= SEARCH_VERTICAL; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = world.getBlockState(pos);
                    if (!state.is(BlockTags.LOGS)) {
                        continue;
                    }
                    BlockState below = world.getBlockState(pos.below());
                    BlockState above = world.getBlockState(pos.above());
                    if (below.is(BlockTags.LOGS)) {
                        continue;
                    }
                    if (!above.is(BlockTags.LOGS)) {
                        continue;
                    }
                    double dist = pos.distSqr(center);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Flood-fills the logs and leaves connected to the base. Logs are returned
     * in reverse discovery order, followed by the leaves.
     */
    private static ArrayDeque<BlockPos> collectTree(ServerLevel world, BlockPos start) {
        ArrayDeque<BlockPos> logs = new ArrayDeque<>();
        ArrayDeque<BlockPos> leaves = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        visited.add(start.immutable());

        // The cap counts collected blocks, not queued ones, so positions still in the queue when
        // it is reached are ignored.
        while (!queue.isEmpty() && logs.size() + leaves.size() < MAX_TREE_BLOCKS) {
            BlockPos pos = queue.removeFirst();
            BlockState state = world.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            boolean isLog = state.is(BlockTags.LOGS);
            boolean isLeaf = state.is(BlockTags.LEAVES);
            if (!isLog && !isLeaf) {
                continue;
            }
            if (isLog) {
                logs.addLast(pos);
            } else {
                leaves.addLast(pos);
            }

            // A neighbour is marked visited when queued, so each position is read and added at
            // most once.
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.relative(dir);
                if (visited.contains(neighbor)) {
                    continue;
                }
                // Logs never spread downward, which keeps the fill from going past the base into
                // logs below it; leaves may still spread down.
                if (dir == Direction.DOWN && isLog) {
                    continue;
                }
                // Neighbours must stay within 6 blocks of the base by horizontal Manhattan
                // distance and at most 30 blocks above it.
                int horizontalDistance = Math.abs(neighbor.getX() - start.getX()) + Math.abs(neighbor.getZ() - start.getZ());
                if (horizontalDistance > 6) {
                    continue;
                }
                if (neighbor.getY() - start.getY() > 30) {
                    continue;
                }
                BlockState neighborState = world.getBlockState(neighbor);
                if (neighborState.is(BlockTags.LOGS) || neighborState.is(BlockTags.LEAVES)) {
                    BlockPos immutable = neighbor.immutable();
                    visited.add(immutable);
                    queue.addLast(immutable);
                }
            }
        }

        // The fill goes outward from the base, so reversing the logs puts the logs farthest from
        // the base first and the base last. The leaves follow in the order they were found.
        ArrayDeque<BlockPos> ordered = new ArrayDeque<>();
        BlockPos[] logArray = logs.toArray(new BlockPos[0]);
        for (int i = logArray.length - 1; i >= 0; i--) {
            ordered.addLast(logArray[i]);
        }
        ordered.addAll(leaves);
        return ordered;
    }

    /**
     * Per-tick progress is the tool speed divided by the block's destroy speed, and the result is
     * the tick count to reach 1. For example, destroy speed 2.0 and tool speed 0.5 gives progress
     * 0.25, which means 4 ticks. A tool that cannot harvest the block works at one fifth of its
     * speed.
     */
    private static int computeBreakTicks(ServerLevel world, LivingEntity mannequin, BlockPos pos, BlockState state) {
        float destroySpeed = state.getDestroySpeed(world, pos);
        if (destroySpeed < 0.0F) {
            return Integer.MAX_VALUE;
        }
        ItemStack tool = mannequin.getMainHandItem();
        float speed = tool.getDestroySpeed(state);
        if (!tool.isCorrectToolForDrops(state)) {
            speed *= 0.2F;
        }
        if (speed <= 0.0F) {
            // A zero tool speed is raised to 0.1, so the break takes long but still ends.
            speed = 0.1F;
        }
        float progress = speed / destroySpeed;
        if (progress <= 0.0F) {
            return Integer.MAX_VALUE;
        }
        int ticks = (int) Math.ceil(1.0F / progress);
        // Never fewer than 4 ticks. A destroy speed of 0 gives infinite progress and 0 ticks,
        // which this also raises to 4.
        return Math.max(4, ticks);
    }

    private static boolean gatherNearbyItems(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
        // Looks for items within 3.5 blocks of the mannequin's bounding box, keeping only live
        // ones that its storage can still accept.
        AABB search = mannequin.getBoundingBox().inflate(3.5D);
        ItemEntity nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        // Only items that storage can still take count, so one that cannot be collected never holds
        // up the work.
        SimpleContainer storage = InventorySystem.getStorage(mannequinId);
        for (ItemEntity item : world.getEntitiesOfClass(ItemEntity.class, search, e -> e.isAlive() && storage.canAddItem(e.getItem()))) {
            double distance = mannequin.distanceToSqr(item);
            if (distance < nearestDistanceSq) {
                nearestDistanceSq = distance;
                nearest = item;
            }
        }
        if (nearest != null) {
            // 0.64 is 0.8 squared, so the mannequin walks only when the item is more than 0.8
            // blocks away. A closer item still returns true, which keeps the tree search waiting
            // until pickup takes it.
            if (nearestDistanceSq > 0.64D) {
                Vec3 destination = new Vec3(nearest.getX(), nearest.getY(), nearest.getZ());
                FollowMovement.moveTowardsPoint(world, mannequin, destination, 0.8D);
            }
            return true;
        }
        return false;
    }

    private static void spawnBreakParticles(ServerLevel world, BlockPos pos, BlockState state) {
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        // Six block-texture particles spread 0.3 around the block centre, with speed 0.02.
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x, y, z, 6, 0.3D, 0.3D, 0.3D, 0.02D);
    }

    private static void faceToward(LivingEntity mannequin, Vec3 target) {
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 delta = target.subtract(mPos);
        // Subtracting 90 degrees turns the atan2 angle into the entity yaw, where 0 faces +Z. For
        // example, a target straight along +Z gives atan2(1, 0) = 90 degrees, so the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0D);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Keeping the horizontal distance at least 1.0e-6 gives a target straight above a pitch of
        // -90 degrees, which the clamp then limits to ±45.
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.max(1.0e-6D, horizontal)));
        mannequin.setXRot(Mth.clamp(pitch, -45.0F, 45.0F));
    }

    private static void dampenHorizontalMotion(LivingEntity mannequin) {
        Vec3 velocity = mannequin.getDeltaMovement();
        // Each call keeps 40% of the sideways speed, so three calls in a row leave about 6% of it.
        // Vertical motion is left alone, so gravity still applies.
        mannequin.setDeltaMovement(velocity.x * 0.4D, velocity.y, velocity.z * 0.4D);
        // Marks the entity so that the changed motion is sent to clients.
        mannequin.hurtMarked = true;
    }

    /**
     * Mutable state for one mannequin, changed only on the server tick path through handle and the
     * public reset methods.
     */
    private static final class TreeProfile {
        boolean enabled;
        long nextSearchTick;
        long abandonTick;
        final Deque<BlockPos> pending = new ArrayDeque<>();
        BlockPos currentTarget;
        /**
         * Together with ticksRequired, lastSwingTick and nextParticleTick, this describes the
         * mining of currentTarget only, and resetMiningProgress zeroes all four.
         */
        long miningStartTick;
        int ticksRequired;
        long lastSwingTick;
        long nextParticleTick;

        void resetMiningProgress() {
            miningStartTick = 0L;
            ticksRequired = 0;
            lastSwingTick = 0L;
            nextParticleTick = 0L;
        }

        void clearAll() {
            pending.clear();
            currentTarget = null;
            abandonTick = 0L;
            resetMiningProgress();
        }

        /**
         * Replaces any earlier queue outright and picks its first still-valid block right away.
         */
        void setTree(ServerLevel world, Deque<BlockPos> tree) {
            pending.clear();
            pending.addAll(tree);
            selectNextTarget(world);
        }

        /**
         * Pops queued positions until one still holds a log or leaf, so blocks already removed or
         * changed are silently dropped. If none is left, currentTarget ends null.
         */
        void selectNextTarget(ServerLevel world) {
            resetMiningProgress();
            currentTarget = null;
            while (!pending.isEmpty()) {
                BlockPos next = pending.removeFirst();
                BlockState state = world.getBlockState(next);
                if (state.isAir() || !(state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES))) {
                    continue;
                }
                currentTarget = next.immutable();
                break;
            }
        }

        boolean hasTarget() {
            return currentTarget != null;
        }
    }
}
