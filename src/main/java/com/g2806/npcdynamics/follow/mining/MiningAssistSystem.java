/*
 * Runs a follower mannequin's automatic mining, one call to handle per server tick. handle checks
 * the mannequin's profile and pickaxe, picks up drops, and queues blocks that trap the mannequin
 * so it digs free. It then walks to loose items, or searches around the player for exposed ore and
 * queues the connected vein, or walks to the current target and breaks it over a computed number
 * of ticks. Per-mannequin state lives in a MiningProfile keyed by UUID; toggleMining creates it
 * and removeProfile drops it. Obstacle blocks jump the queue through pushPriorityTarget, while
 * movement and storage are delegated to FollowMovement and InventorySystem.
 */
package com.g2806.npcdynamics.follow.mining;

import com.g2806.npcdynamics.combat.EquipmentSystem;
import com.g2806.npcdynamics.follow.FollowConstants;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Handles autopilot mining behaviours while delegating navigation to the follow movement system.
 */
public final class MiningAssistSystem {

    /**
     * One profile per mannequin UUID, held in a concurrent map. Entries are created only through
     * toggleMining, so handle does nothing for a mannequin that was never toggled.
     */
    private static final Map<UUID, MiningProfile> PROFILES = new ConcurrentHashMap<>();
    /**
     * Only blocks in the "c:ores" tag count as ore for searching, vein building and
     * selectNextTarget; obstacles queued for digging can be any diggable block.
     */
    private static final TagKey<Block> ORE_TAG = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("c", "ores")
    );
    /**
     * The search box around the player spans 25 by 13 by 25 blocks, so each search reads 8125
     * block states.
     */
    private static final int MINING_SEARCH_RADIUS = 12;
    private static final int MINING_VERTICAL_RANGE = 6;
    /**
     * Caps how many ore positions one vein queue may hold.
     */
    private static final int MINING_VEIN_MAX_SIZE = 96;
    /**
     * Compared as a square (20.25) against the squared distance to the target's centre.
     */
    private static final double MINING_STOP_DISTANCE = 4.5D;
    /**
     * If abandonTick is not refreshed within this many ticks, the whole queue is dropped.
     */
    private static final long MINING_TARGET_TIMEOUT_TICKS = 800L;
    /**
     * Delay after a failed search, a missing pickaxe or a full inventory before the next ore
     * search.
     */
    private static final long MINING_RETRY_DELAY_TICKS = 20L;
    /**
     * Body yaw turns at most this many degrees per tick, so a 180 degree turn takes 15 ticks.
     */
    private static final float MAX_BODY_TURN_PER_TICK = 12.0F;

    private MiningAssistSystem() {
    }

    /**
     * Returns true when this tick was spent on mining work (digging, approaching or gathering
     * items), and false when nothing was done. The steps run in a fixed order: tool check, drop
     * pickup, escape digging, timeout, target selection, approach, then the break timer.
     */
    public static boolean handle(ServerLevel world, LivingEntity mannequin, Player player, UUID mannequinId) {
        MiningProfile profile = PROFILES.get(mannequinId);
        if (profile == null || !profile.enabled || player == null) {
            return false;
        }

        ItemStack tool = mannequin.getMainHandItem();
        // Without a pickaxe the queue is cleared but enabled stays true, so mining resumes on its
        // own once a pickaxe is held again, after the retry delay.
        if (!hasPickaxe(tool)) {
            profile.clearAll();
            profile.nextSearchTick = world.getServer().getTickCount() + MINING_RETRY_DELAY_TICKS;
            return false;
        }

        boolean storageFull = InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
        long now = world.getServer().getTickCount();
        // handleInventoryFull turns mining off, so the mannequin stops here instead of breaking
        // blocks whose drops it cannot hold.
        if (storageFull && handleInventoryFull(profile, player)) {
            profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
            return false;
        }

        // Escape digging runs before target checks and queues the block as the current target, so
        // a mannequin stuck in or against blocks digs free before it walks toward ore.
        if (tryDigEscape(world, mannequin, profile)) {
            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
        }

        // Every step of progress pushes abandonTick forward, so only a target with no progress for
        // 800 ticks is abandoned.
        if (profile.hasTarget() && now > profile.abandonTick) {
            profile.clearAll();
        }

        if (!profile.hasTarget()) {
            // Loose items within reach are gathered before any new search, and each tick returns
            // true while one remains.
            if (gatherNearbyItems(world, mannequin, mannequinId)) {
                profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
                return true;
            }

            if (now < profile.nextSearchTick) {
                return false;
            }

            // The search is centred on the player, not on the mannequin, so the mannequin mines
            // near whoever it follows.
            BlockPos playerOrigin = BlockPos.containing(player.getX(), player.getY(), player.getZ());
            BlockPos found = findNearbyOre(world, playerOrigin, MINING_SEARCH_RADIUS, MINING_VERTICAL_RANGE);
            if (found == null) {
                profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
                return false;
            }

            ArrayDeque<BlockPos> vein = collectOreVein(world, found, MINING_VEIN_MAX_SIZE);
            if (vein.isEmpty()) {
                profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
                gatherNearbyItems(world, mannequin, mannequinId);
                return false;
            }

            // setVein selects the first queued block that is still breakable ore. hasTarget stays
            // false if none qualifies.
            profile.setVein(world, vein);
            if (!profile.hasTarget()) {
                profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
                gatherNearbyItems(world, mannequin, mannequinId);
                return false;
            }

            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
            // nextSearchTick is also moved forward here, so once this vein is finished the next
            // search still waits for the delay.
            profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
        }

        BlockPos targetPosBlock = profile.currentTarget;
        // Uses the state cached when the target was chosen, and reads the world only when none is
        // cached.
        BlockState state = profile.currentState != null ? profile.currentState : world.getBlockState(targetPosBlock);
        // A non-ore target is an obstacle queued here and is dug, unless it lies below the feet:
        // that one was queued while airborne, and digging it would sink the mannequin.
        if (state.isAir() || state.getDestroySpeed(world, targetPosBlock) < 0.0F || (!state.is(ORE_TAG) && targetPosBlock.getY() < mannequin.blockPosition().getY())) {
            // An invalid target is skipped without breaking anything. The tick still counts as
            // work while another target remains.
            profile.selectNextTarget(world);
            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
            if (!profile.hasTarget()) {
                if (gatherNearbyItems(world, mannequin, mannequinId)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        profile.currentState = state;
        Vec3 targetCenter = Vec3.atCenterOf(targetPosBlock);
        Vec3 horizontalDiff = new Vec3(targetCenter.x - mannequin.getX(), 0.0D, targetCenter.z - mannequin.getZ());
        double horizontalDist = horizontalDiff.length();
        double verticalDiff = targetCenter.y - mannequin.getY();
        // A target whose centre is more than 1.2 blocks above the feet needs a closer stand. For
        // example, ore two blocks up has its centre 2.5 above the feet, so the stop distance is
        // 0.9 instead of 1.25.
        double horizontalStop = verticalDiff > 1.2D ? 0.9D : 1.25D;
        Vec3 moveTarget = new Vec3(targetCenter.x, mannequin.getY(), targetCenter.z);
        // For a high target resting on a solid block, the move point is raised to 0.2 above the
        // base of that block. For a target at y=70, the mannequin aims for y=69.2 so it climbs
        // toward it.
        if (verticalDiff > 1.2D) {
            BlockPos below = targetPosBlock.below();
            BlockState belowState = world.getBlockState(below);
            if (!belowState.isAir()) {
                moveTarget = new Vec3(targetCenter.x, below.getY() + 0.2D, targetCenter.z);
            }
        }
        // Facing updates every tick, even while walking, so the gradual turn finishes before
        // mining starts.
        faceToward(mannequin, targetCenter);

        double distSq = mannequin.distanceToSqr(targetCenter);
        double reachSq = MINING_STOP_DISTANCE * MINING_STOP_DISTANCE;
        // The mannequin walks while it is outside the 4.5 block reach or horizontally farther than
        // the stop distance plus 0.2. With a stop distance of 1.25, it walks until it is within
        // 1.45.
        if (distSq > reachSq || horizontalDist > horizontalStop + 0.2D) {
            // A diggable block directly in the path becomes the current target first. The real
            // target goes back to the front of the queue.
            if (ensureApproachClear(world, mannequin, profile, targetPosBlock)) {
                profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
                return true;
            }

            // Walking resets the break timer, so a mannequin that drifts out of reach restarts the
            // block from zero.
            profile.resetMiningProgress();
            FollowMovement.moveTowardsPoint(world, mannequin, moveTarget, Math.max(0.8D, horizontalStop));
            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
            return true;
        }

        // Cuts sideways sliding while the block is being broken.
        dampenHorizontalMotion(mannequin);

        // miningStartTick of zero means the break has not started. The tick count and the swing
        // and particle timers are all set on the first tick in reach.
        if (profile.miningStartTick == 0L) {
            profile.miningStartTick = now;
            profile.ticksRequired = computeMiningTicks(world, mannequin, targetPosBlock, state);
            profile.lastSwingTick = now;
            profile.nextParticleTick = now;
        }

        // computeMiningTicks returns Integer.MAX_VALUE for unbreakable blocks, so those are
        // skipped instead of waited on.
        if (profile.ticksRequired <= 0 || profile.ticksRequired == Integer.MAX_VALUE) {
            profile.selectNextTarget(world);
            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
            return profile.hasTarget();
        }

        // An arm swing every 10 ticks and particles every 4 ticks give visible feedback during a
        // long break.
        if (now - profile.lastSwingTick >= 10L) {
            mannequin.swing(InteractionHand.MAIN_HAND);
            profile.lastSwingTick = now;
        }

        if (now >= profile.nextParticleTick) {
            spawnMiningParticles(world, targetPosBlock, state);
            profile.nextParticleTick = now + 4L;
        }

        // A break that started at tick 100 with 12 ticks required completes at tick 112.
        if (now - profile.miningStartTick >= profile.ticksRequired) {
            // destroyBlock plays the break sound and particles itself. The tool loses durability
            // only when the block was actually destroyed. Drops are collected at once, and if
            // storage fills mining is switched off before the pickaxe takes the wear.
            if (world.destroyBlock(targetPosBlock, true, mannequin)) {
                boolean dropsFull = InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
                if (dropsFull && handleInventoryFull(profile, player)) {
                    profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
                    return false;
                }
                // Wear the pickaxe for the block it just broke.
                EquipmentSystem.damageMainHandItem(mannequin, 1);
            }
            // The next target is chosen whether or not destroyBlock succeeded, so a block that
            // refuses to break is not retried forever.
            profile.selectNextTarget(world);
            profile.abandonTick = now + MINING_TARGET_TIMEOUT_TICKS;
            if (!profile.hasTarget()) {
                profile.nextSearchTick = now + MINING_RETRY_DELAY_TICKS;
                if (gatherNearbyItems(world, mannequin, mannequinId)) {
                    return true;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Flips mining for the mannequin and tells the player. Enabling is refused, with a message and
     * a false return, when no pickaxe is held. Either direction clears the queue and sets
     * nextSearchTick to zero, so the next handle call can search at once.
     */
    public static boolean toggleMining(ServerPlayer player, LivingEntity mannequin, UUID mannequinId) {
        MiningProfile profile = getOrCreateProfile(mannequinId);
        boolean enable = !profile.enabled;
        if (enable && !hasPickaxe(mannequin.getMainHandItem())) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.mining_needs_pickaxe"), true);
            return false;
        }

        profile.enabled = enable;
        profile.clearAll();
        profile.nextSearchTick = 0L;
        player.sendSystemMessage(
                Component.translatable(enable ? "npcdynamics.message.mining_enabled" : "npcdynamics.message.mining_disabled"),
                true
        );
        return true;
    }

    /**
     * A mannequin with no profile counts as not mining.
     */
    public static boolean isMiningEnabled(UUID mannequinId) {
        MiningProfile profile = PROFILES.get(mannequinId);
        return profile != null && profile.enabled;
    }

    /**
     * Drops the queue and search delay but keeps the enabled flag, so mining continues from a
     * fresh search.
     */
    public static void resetState(UUID mannequinId) {
        MiningProfile profile = PROFILES.get(mannequinId);
        if (profile != null) {
            profile.clearAll();
            profile.nextSearchTick = 0L;
        }
    }

    /**
     * The only place entries leave PROFILES; without it, profiles of removed mannequins stay in
     * the map.
     */
    public static void removeProfile(UUID mannequinId) {
        PROFILES.remove(mannequinId);
    }

    private static MiningProfile getOrCreateProfile(UUID mannequinId) {
        return PROFILES.computeIfAbsent(mannequinId, id -> new MiningProfile());
    }

    /**
     * A tool counts as a pickaxe when the stack is non-empty and in the vanilla pickaxes item tag.
     */
    private static boolean hasPickaxe(ItemStack tool) {
        return !tool.isEmpty() && tool.is(ItemTags.PICKAXES);
    }

    /**
     * Returns true only when it has just turned mining off. When mining is already off it returns
     * false, so the storage-full message is sent once.
     */
    private static boolean handleInventoryFull(MiningProfile profile, Player player) {
        if (!profile.enabled) {
            return false;
        }
        profile.enabled = false;
        profile.clearAll();
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.translatable("npcdynamics.message.mining_disabled_storage_full"), true);
        }
        return true;
    }

    /**
     * Looks 0.8 blocks ahead along the horizontal line to the target, at foot height only. If that
     * cell holds a diggable obstacle other than the target or the mannequin's own cell, it is
     * queued as the priority target and the method returns true.
     */
    private static boolean ensureApproachClear(ServerLevel world, LivingEntity mannequin, MiningProfile profile, BlockPos targetPos) {
        Vec3 mannequinPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 targetCenter = Vec3.atCenterOf(targetPos);
        Vec3 diff = targetCenter.subtract(mannequinPos);
        Vec3 horizontal = new Vec3(diff.x, 0.0D, diff.z);
        double horizLength = horizontal.length();
        // A target straight above or below gives no horizontal direction to probe, and normalizing
        // a zero vector would give no direction.
        if (horizLength <= 0.0001D) {
            return false;
        }

        Vec3 ahead = mannequinPos.add(horizontal.normalize().scale(0.8D));
        BlockPos foot = BlockPos.containing(ahead.x, Math.floor(mannequin.getY()), ahead.z);
        if (foot.equals(targetPos) || foot.equals(mannequin.blockPosition())) {
            return false;
        }

        BlockState footState = world.getBlockState(foot);
        if (!isDiggableObstacle(world, foot, footState)) {
            return false;
        }

        profile.pushPriorityTarget(world, foot);
        return true;
    }

    /**
     * Returns true whenever a live item that storage can take lies within 3.5 blocks, even one
     * already within 0.8 blocks (0.64 squared) that it does not walk to. Callers keep treating the
     * tick as busy until the item is gone.
     */
    private static boolean gatherNearbyItems(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        // Drops within pickup range are taken first, so only items still out of reach are left to
        // walk to.
        InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
        AABB search = mannequin.getBoundingBox().inflate(3.5D);
        ItemEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        // Only items that storage can still take count, so one that cannot be collected never holds
        // up the work.
        SimpleContainer storage = InventorySystem.getStorage(mannequinId);
        for (ItemEntity item : world.getEntitiesOfClass(ItemEntity.class, search, e -> e.isAlive() && storage.canAddItem(e.getItem()))) {
            double distSq = mannequin.distanceToSqr(item);
            if (distSq < bestSq) {
                bestSq = distSq;
                nearest = item;
            }
        }
        if (nearest != null) {
            if (bestSq > 0.64D) {
                Vec3 dropPos = new Vec3(nearest.getX(), nearest.getY(), nearest.getZ());
                FollowMovement.moveTowardsPoint(world, mannequin, dropPos, 0.8D);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks candidate blocks in a fixed order and queues the first diggable one. The order is:
     * the block overlapping the body, the head-height block, then if blocked sideways the foot and
     * head blocks in the facing direction, then the other three horizontal sides, and finally the
     * block below while airborne.
     */
    private static boolean tryDigEscape(ServerLevel world, LivingEntity mannequin, MiningProfile profile) {
        if (!profile.enabled) {
            return false;
        }

        BlockPos base = mannequin.blockPosition();
        BlockPos head = base.above();

        BlockPos overlap = findBlockingCollision(world, mannequin);
        if (overlap != null && pushIfDiggable(world, profile, overlap)) {
            return true;
        }

        if (pushIfDiggable(world, profile, head)) {
            return true;
        }

        if (mannequin.horizontalCollision) {
            Direction facing = mannequin.getDirection();
            if (pushIfDiggable(world, profile, base.relative(facing))) {
                return true;
            }
            if (pushIfDiggable(world, profile, head.relative(facing))) {
                return true;
            }
            // Direction.values holds six directions; the horizontal filter leaves four, and
            // skipping the facing one leaves three.
            for (Direction dir : Direction.values()) {
                if (dir.getAxis().isHorizontal() && dir != facing) {
                    if (pushIfDiggable(world, profile, base.relative(dir))) {
                        return true;
                    }
                    if (pushIfDiggable(world, profile, head.relative(dir))) {
                        return true;
                    }
                }
            }
        }

        if (!mannequin.onGround()) {
            BlockPos below = base.below();
            if (pushIfDiggable(world, profile, below)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true even when pushPriorityTarget changes nothing because the block is already the
     * current target, so handle still counts the tick as escape work.
     */
    private static boolean pushIfDiggable(ServerLevel world, MiningProfile profile, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!isDiggableObstacle(world, pos, state)) {
            return false;
        }
        profile.pushPriorityTarget(world, pos);
        profile.abandonTick = world.getServer().getTickCount() + MINING_TARGET_TIMEOUT_TICKS;
        return true;
    }

    /**
     * Air, bedrock, blocks with negative hardness (unbreakable) and blocks with no collision shape
     * are never obstacles; the mannequin can pass through the last kind anyway.
     */
    private static boolean isDiggableObstacle(ServerLevel world, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.getBlock() == Blocks.BEDROCK) {
            return false;
        }
        if (state.getDestroySpeed(world, pos) < 0.0F) {
            return false;
        }
        if (state.getCollisionShape(world, pos).isEmpty()) {
            return false;
        }
        return true;
    }

    private static BlockPos findBlockingCollision(ServerLevel world, LivingEntity mannequin) {
        // Shrinking the box by 0.02 keeps blocks that only touch a face of the box from counting
        // as overlaps.
        AABB box = mannequin.getBoundingBox().inflate(-0.02D);
        int minX = Mth.floor(box.minX);
        int minY = Mth.floor(box.minY);
        int minZ = Mth.floor(box.minZ);
        int maxX = Mth.floor(box.maxX);
        int maxY = Mth.floor(box.maxY);
        int maxZ = Mth.floor(box.maxZ);
        // Every cell the box covers is tested, and the first hit in x, then y, then z order is
        // returned.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = world.getBlockState(pos);
                    if (!isDiggableObstacle(world, pos, state)) {
                        continue;
                    }
                    // The bounds of the collision shape are used, so a partial block such as a
                    // slab only counts when its box really reaches into the body.
                    AABB blockBox = state.getCollisionShape(world, pos).bounds().move(pos);
                    if (blockBox.intersects(box)) {
                        return pos.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans every cell in the box and keeps the nearest ore block that is exposed and breakable.
     * Because the comparison is strict, ties keep the first one found, with the lowest dy, then
     * dx, then dz.
     */
    private static BlockPos findNearbyOre(ServerLevel world, BlockPos origin, int radius, int vertical) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (int dy = -vertical; dy <= vertical; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockState state = world.getBlockState(pos);
                    if (!state.is(ORE_TAG) || state.getDestroySpeed(world, pos) < 0.0F) {
                        continue;
                    }
                    if (!isOreExposed(world, pos)) {
                        continue;
                    }
                    double sq = pos.distSqr(origin);
                    if (sq < bestSq) {
                        bestSq = sq;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Breadth-first search over the six face neighbours. It stays within squared distance 144 (12
     * blocks) of the start and stops at maxSize results. The order is by step count from the
     * start, so the nearest ore is mined first.
     */
    private static ArrayDeque<BlockPos> collectOreVein(ServerLevel world, BlockPos start, int maxSize) {
        ArrayDeque<BlockPos> result = new ArrayDeque<>();
        BlockState startState = world.getBlockState(start);
        if (!startState.is(ORE_TAG) || startState.getDestroySpeed(world, start) < 0.0F) {
            return result;
        }

        // Positions are marked visited when enqueued, so each cell enters the queue at most once
        // even when several neighbours reach it.
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos startImmutable = start.immutable();
        queue.add(startImmutable);
        visited.add(startImmutable);
        int maxDistanceSq = 144;

        while (!queue.isEmpty() && result.size() < maxSize) {
            BlockPos pos = queue.removeFirst();
            BlockState state = world.getBlockState(pos);
            // Each state is read again when dequeued, so a block that has changed since it was
            // queued is left out of the result.
            if (state.isAir() || !state.is(ORE_TAG) || state.getDestroySpeed(world, pos) < 0.0F) {
                continue;
            }
            result.addLast(pos.immutable());

            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.relative(dir);
                if (visited.contains(neighbor)) {
                    continue;
                }
                if (neighbor.distSqr(start) > maxDistanceSq) {
                    continue;
                }
                BlockState neighborState = world.getBlockState(neighbor);
                if (!neighborState.is(ORE_TAG) || neighborState.getDestroySpeed(world, neighbor) < 0.0F) {
                    continue;
                }
                BlockPos immutable = neighbor.immutable();
                visited.add(immutable);
                queue.addLast(immutable);
            }
        }

        return result;
    }

    /**
     * Ore counts as exposed when any face touches an empty block or any fluid, so ore behind water
     * also qualifies.
     */
    private static boolean isOreExposed(ServerLevel world, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.relative(dir);
            if (world.isEmptyBlock(neighbor) || !world.getFluidState(neighbor).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the ticks needed from the tool's destroy speed divided by the block hardness, with
     * a floor of 8 ticks. For example, speed 6 and hardness 3 give 2 progress per tick and
     * ceil(0.5) = 1, raised to 8. Speed 1 with the wrong tool drops to 0.2, so 0.2/3 per tick
     * gives 15 ticks. Hardness 0 gives infinite progress, so ceil(0) = 0, raised to 8.
     */
    private static int computeMiningTicks(ServerLevel world, LivingEntity mannequin, BlockPos pos, BlockState state) {
        float hardness = state.getDestroySpeed(world, pos);
        if (hardness < 0.0F) {
            return Integer.MAX_VALUE;
        }
        ItemStack stack = mannequin.getMainHandItem();
        float speed = stack.getDestroySpeed(state);
        if (!stack.isCorrectToolForDrops(state)) {
            speed *= 0.2F;
        }
        if (speed <= 0.0F) {
            speed = 0.1F;
        }

        float progressPerTick = speed / hardness;
        if (progressPerTick <= 0.0F) {
            return Integer.MAX_VALUE;
        }
        int ticks = (int) Math.ceil(1.0F / progressPerTick);
        return Math.max(8, ticks);
    }

    private static void spawnMiningParticles(ServerLevel world, BlockPos pos, BlockState state) {
        double cx = pos.getX() + 0.5D;
        double cy = pos.getY() + 0.5D;
        double cz = pos.getZ() + 0.5D;
        // Sends 6 block-break particles spread 0.3 blocks around the centre of the block, with
        // speed 0.02.
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), cx, cy, cz, 6, 0.3D, 0.3D, 0.3D, 0.02D);
    }

    private static void faceToward(LivingEntity mannequin, Vec3 target) {
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 diff = target.subtract(mPos);

        // Subtracting 90 degrees maps atan2 onto Minecraft yaw, where 0 faces +Z. A target
        // straight along +Z gives atan2 = 90, so the yaw is 0.
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0D);
        float currentBodyYaw = mannequin.yBodyRot;
        float yawDelta = Mth.wrapDegrees(desiredYaw - currentBodyYaw);
        // The body turns at most 12 degrees per tick, and the head may lead it by up to 25. For
        // example, with the body at 0 and a desired yaw of 90, the body goes to 12 and the head to
        // 37.
        yawDelta = Mth.clamp(yawDelta, -MAX_BODY_TURN_PER_TICK, MAX_BODY_TURN_PER_TICK);
        float newBodyYaw = currentBodyYaw + yawDelta;
        mannequin.setYBodyRot(newBodyYaw);
        mannequin.setYRot(newBodyYaw);

        float headOffset = Mth.wrapDegrees(desiredYaw - newBodyYaw);
        headOffset = Mth.clamp(headOffset, -25.0F, 25.0F);
        mannequin.setYHeadRot(newBodyYaw + headOffset);

        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        // Negative pitch looks up. A target 1 block up and 1 block across gives -45 degrees. The
        // 1e-6 floor keeps a target straight overhead at about -90.
        float pitch = (float) -Math.toDegrees(Math.atan2(diff.y, Math.max(1.0e-6D, horiz)));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));
    }

    private static void dampenHorizontalMotion(LivingEntity mannequin) {
        Vec3 vel = mannequin.getDeltaMovement();
        // X and Z velocity shrink to 40 percent each tick while breaking. hurtMarked makes the
        // server send the changed motion to clients.
        mannequin.setDeltaMovement(vel.x * 0.4D, vel.y, vel.z * 0.4D);
        mannequin.hurtMarked = true;
    }

    /**
     * Mutable mining state for one mannequin. The current target is held apart from the pending
     * queue of remaining vein blocks.
     */
    private static final class MiningProfile {
        boolean enabled;
        /**
         * Server tick before which handle starts no new ore search.
         */
        long nextSearchTick;
        /**
         * Server tick after which an unfinished target and its queue are dropped.
         */
        long abandonTick;
        /**
         * Remaining targets, front first. Priority obstacles displace the current target back onto
         * the front.
         */
        final Deque<BlockPos> pending = new ArrayDeque<>();
        BlockPos currentTarget;
        BlockState currentState;
        /**
         * Zero means breaking of the current target has not started.
         */
        long miningStartTick;
        int ticksRequired;
        long lastSwingTick;
        long nextParticleTick;

        /**
         * Clears only the break timers; the current target and queue are kept.
         */
        void resetMiningProgress() {
            this.miningStartTick = 0L;
            this.ticksRequired = 0;
            this.lastSwingTick = 0L;
            this.nextParticleTick = 0L;
        }

        /**
         * Leaves enabled and nextSearchTick untouched, so callers set the search delay themselves.
         */
        void clearAll() {
            this.pending.clear();
            this.currentTarget = null;
            this.currentState = null;
            this.abandonTick = 0L;
            resetMiningProgress();
        }

        void setVein(ServerLevel world, Deque<BlockPos> vein) {
            this.pending.clear();
            this.pending.addAll(vein);
            selectNextTarget(world);
        }

        /**
         * Ignores air, unbreakable blocks and the block that is already the current target. It
         * removes any queued copy of the block and puts the old current target back at the front.
         * For example, with current A and pending [B, C], pushing X gives current X and pending
         * [A, B, C]. Any partial break on A is lost.
         */
        void pushPriorityTarget(ServerLevel world, BlockPos pos) {
            BlockState state = world.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(world, pos) < 0.0F) {
                return;
            }
            if (this.currentTarget != null && this.currentTarget.equals(pos)) {
                return;
            }
            this.pending.removeIf(existing -> existing.equals(pos));
            if (this.currentTarget != null) {
                this.pending.addFirst(this.currentTarget);
            }
            this.currentTarget = pos.immutable();
            this.currentState = state;
            resetMiningProgress();
        }

        /**
         * Pops entries until one is still breakable ore. Entries that are air, unbreakable or not
         * ore are discarded, so a displaced obstacle that is not ore is never resumed.
         */
        void selectNextTarget(ServerLevel world) {
            resetMiningProgress();
            this.currentTarget = null;
            this.currentState = null;
            while (!this.pending.isEmpty()) {
                BlockPos next = this.pending.removeFirst();
                BlockState state = world.getBlockState(next);
                if (!state.isAir() && state.is(ORE_TAG) && !(state.getDestroySpeed(world, next) < 0.0F)) {
                    this.currentTarget = next.immutable();
                    this.currentState = state;
                    break;
                }
            }
            if (this.currentTarget == null) {
                this.pending.clear();
            }
        }

        boolean hasTarget() {
            return this.currentTarget != null;
        }
    }
}
