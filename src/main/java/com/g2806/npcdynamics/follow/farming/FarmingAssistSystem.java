/*
 * Lets a mannequin that holds a hoe harvest and replant mature crops on farmland near a given
 * origin. Per-mannequin state lives in a FarmingProfile keyed by UUID. handle uses it to pick a
 * target, either from a queue of earlier finds or from a new block scan, walk to it, break it,
 * gather the drops and replant. toggleFarming and setFarmingEnabled create a profile. resetState
 * and removeProfile clear one. Until a profile exists and is enabled, handle does nothing and
 * returns false.
 */
package com.g2806.npcdynamics.follow.farming;

import com.g2806.npcdynamics.combat.EquipmentSystem;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.movement.FollowMovement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class FarmingAssistSystem {
    private static final Map<UUID, FarmingProfile> PROFILES = new ConcurrentHashMap<>();

    /**
     * The scan covers a box of 17 by 17 blocks across 5 layers around the origin.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final int VERTICAL_RANGE = 2;
    private static final int MAX_TARGET_BATCH = 24;
    /**
     * A crop is broken once the mannequin is within 1.6 blocks of its centre. The check compares
     * squared distances, so the limit is 2.56.
     */
    private static final double STOP_DISTANCE = 1.6D;
    private static final long TARGET_TIMEOUT_TICKS = 240L;
    private static final long SEARCH_RETRY_TICKS = 60L;

    private FarmingAssistSystem() {
    }

    /**
     * Returns true only when this call moved the mannequin toward a crop or harvested one. Every
     * other path, such as no hoe, a full storage, no target or a failed break, returns false.
     */
    public static boolean handle(ServerLevel world, LivingEntity mannequin, UUID mannequinId, Vec3 origin, @Nullable Player contextPlayer) {
        final FarmingProfile profile = PROFILES.get(mannequinId);
        if (profile == null || !profile.enabled || origin == null) {
            return false;
        }

        final ItemStack tool = mannequin.getMainHandItem();
        final long now = world.getServer().getTickCount();
        if (!hasHoe(tool)) {
            // lastHoeWarningTick starts at 0, so the first warning appears once the server tick
            // count passes 60. After that, at most one warning is sent per 60 ticks.
            if (now - profile.lastHoeWarningTick > 60L) {
                if (contextPlayer instanceof ServerPlayer serverPlayer) {
                    serverPlayer.sendSystemMessage(Component.translatable("npcdynamics.message.farming_needs_hoe"), true);
                }
                profile.lastHoeWarningTick = now;
            }
            profile.nextSearchTick = now + SEARCH_RETRY_TICKS;
            return false;
        }

        final boolean storageFull = InventorySystem.collectNearbyDrops(world, mannequin, mannequinId);
        // The profile is known to be enabled here, so a full storage always turns farming off and
        // ends the call.
        if (storageFull && handleInventoryFull(profile, contextPlayer)) {
            return false;
        }

        final BlockPos originPos = BlockPos.containing(origin);
        // abandonTick is set when a target is chosen, so a crop not harvested within
        // TARGET_TIMEOUT_TICKS, such as one that cannot be reached, is given up.
        if (profile.currentTarget != null && now > profile.abandonTick) {
            profile.clearCurrentTarget();
        }

        if (!prepareNextTarget(world, profile, originPos, now)) {
            return false;
        }

        final BlockPos targetPos = profile.currentTarget;
        if (targetPos == null) {
            return false;
        }

        // A queued crop may have been broken, trampled or regrown since it was found, so it is
        // checked again before anything is done to it.
        final BlockState cropState = getMatureCropState(world, targetPos);
        if (cropState == null) {
            profile.clearCurrentTarget();
            profile.nextSearchTick = now + SEARCH_RETRY_TICKS;
            return false;
        }

        final CropBlock crop = (CropBlock) cropState.getBlock();
        final Vec3 targetCenter = Vec3.atCenterOf(targetPos);
        final double distSq = mannequin.distanceToSqr(targetCenter);
        // For example, at 2 blocks away the squared distance is 4, which exceeds 2.56, so the
        // mannequin keeps walking and breaks nothing this call.
        if (distSq > (STOP_DISTANCE * STOP_DISTANCE)) {
            FollowMovement.moveTowardsPoint(world, mannequin, targetCenter, 0.75D);
            return true;
        }

        // Horizontal speed drops to 20% and vertical speed is held between -0.05 and 0, so the
        // mannequin stands still while it breaks the crop. hurtMarked makes the changed motion get
        // sent to clients.
        final Vec3 slowed = mannequin.getDeltaMovement().multiply(0.2D, 1.0D, 0.2D);
        final double clampedY = Mth.clamp(slowed.y, -0.05D, 0.0D);
        mannequin.setDeltaMovement(slowed.x, clampedY, slowed.z);
        mannequin.setJumping(false);
        mannequin.setOnGround(true);
        mannequin.hurtMarked = true;
        mannequin.swing(InteractionHand.MAIN_HAND);

        // Drops, break particles and sound are made and the mannequin is passed as the breaker. A
        // false result means the block was not removed.
        final boolean harvested = world.destroyBlock(targetPos, true, mannequin);
        if (!harvested) {
            profile.clearCurrentTarget();
            profile.nextSearchTick = now + SEARCH_RETRY_TICKS;
            return false;
        }

        // The crop's own drops go straight into storage, seeds included, so tryReplant can consume
        // one. What does not fit stays on the ground.
        InventorySystem.collectDrops(world, new AABB(targetPos), true, mannequinId);
        // Replanting runs after the drops are stored so that a seed just harvested can be used.
        tryReplant(world, mannequin, mannequinId, targetPos, crop);
        EquipmentSystem.damageMainHandItem(mannequin, 1);

        profile.clearCurrentTarget();
        // This short delay only limits new scans. Crops still queued are taken right away, because
        // prepareNextTarget drains the queue before it checks nextSearchTick.
        profile.nextSearchTick = now + 10L;
        return true;
    }

    /**
     * Returns false only when enabling is refused for lack of a hoe. Disabling always succeeds and
     * reports it to the player.
     */
    public static boolean toggleFarming(ServerPlayer player, LivingEntity mannequin, UUID mannequinId) {
        final FarmingProfile profile = getOrCreateProfile(mannequinId);
        final boolean enable = !profile.enabled;
        if (enable && !hasHoe(mannequin.getMainHandItem())) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.farming_needs_hoe"), true);
            return false;
        }

        profile.enabled = enable;
        profile.clearAll();
        profile.nextSearchTick = 0L;
        player.sendSystemMessage(enable
                ? Component.translatable("npcdynamics.message.farming_enabled")
                : Component.translatable("npcdynamics.message.farming_disabled"), true);
        return true;
    }

    public static boolean isFarmingEnabled(UUID mannequinId) {
        final FarmingProfile profile = PROFILES.get(mannequinId);
        return profile != null && profile.enabled;
    }

    /**
     * Unlike toggleFarming, this neither checks for a hoe nor sends a message. Either way, all
     * targets and timers are reset.
     */
    public static void setFarmingEnabled(UUID mannequinId, boolean enabled) {
        final FarmingProfile profile = getOrCreateProfile(mannequinId);
        profile.enabled = enabled;
        profile.clearAll();
        profile.nextSearchTick = 0L;
    }

    public static void resetState(UUID mannequinId) {
        // The enabled flag is kept; only the targets and timers are dropped.
        final FarmingProfile profile = PROFILES.get(mannequinId);
        if (profile != null) {
            profile.clearAll();
            profile.nextSearchTick = 0L;
        }
    }

    public static void removeProfile(UUID mannequinId) {
        PROFILES.remove(mannequinId);
    }

    public static void forEachEnabled(Consumer<UUID> consumer) {
        // The map is concurrent, so changes made while this runs may or may not be seen.
        PROFILES.forEach((id, profile) -> {
            if (profile.enabled) {
                consumer.accept(id);
            }
        });
    }

    private static boolean hasHoe(ItemStack stack) {
        // Any item in the hoes tag counts.
        return !stack.isEmpty() && stack.is(ItemTags.HOES);
    }

    private static FarmingProfile getOrCreateProfile(UUID mannequinId) {
        return PROFILES.computeIfAbsent(mannequinId, id -> new FarmingProfile());
    }

    private static boolean handleInventoryFull(FarmingProfile profile, @Nullable Player contextPlayer) {
        if (!profile.enabled) {
            return false;
        }
        profile.enabled = false;
        profile.clearAll();
        if (contextPlayer instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.translatable("npcdynamics.message.farming_disabled_storage_full"), true);
        }
        return true;
    }

    /**
     * Steps run in order: keep the current target; otherwise take the first queued position that
     * is still a valid crop; otherwise wait until nextSearchTick; then scan again and refill the
     * queue. Queued entries that are no longer valid are thrown away.
     */
    private static boolean prepareNextTarget(ServerLevel world, FarmingProfile profile, BlockPos origin, long now) {
        if (profile.currentTarget != null) {
            return true;
        }

        BlockPos candidate;
        while ((candidate = profile.pendingTargets.pollFirst()) != null) {
            if (isValidCropTarget(world, candidate)) {
                profile.currentTarget = candidate;
                profile.abandonTick = now + TARGET_TIMEOUT_TICKS;
                return true;
            }
        }

        if (now < profile.nextSearchTick) {
            return false;
        }

        final List<BlockPos> found = findMatureCrops(world, origin, SEARCH_RADIUS, VERTICAL_RANGE, MAX_TARGET_BATCH);
        if (found.isEmpty()) {
            profile.nextSearchTick = now + SEARCH_RETRY_TICKS;
            return false;
        }

        profile.pendingTargets.clear();
        profile.pendingTargets.addAll(found);
        // The next scan is allowed 5 ticks later while the queue is being worked through.
        profile.nextSearchTick = now + 5L;

        while ((candidate = profile.pendingTargets.pollFirst()) != null) {
            if (isValidCropTarget(world, candidate)) {
                profile.currentTarget = candidate;
                profile.abandonTick = now + TARGET_TIMEOUT_TICKS;
                return true;
            }
        }

        return false;
    }

    /**
     * Every position in the box is read, which is 17 × 17 × 5 = 1445 for the defaults. Matches are
     * sorted nearest first by squared distance from the origin and cut to maxTargets.
     */
    private static List<BlockPos> findMatureCrops(ServerLevel world, BlockPos origin, int radius, int vertical, int maxTargets) {
        final List<BlockPos> result = new ArrayList<>();
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int dy = -vertical; dy <= vertical; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    mutable.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    final BlockState state = world.getBlockState(mutable);
                    if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
                        continue;
                    }
                    final BlockState soil = world.getBlockState(mutable.below());
                    if (!(soil.getBlock() instanceof FarmlandBlock)) {
                        continue;
                    }
                    result.add(mutable.immutable());
                }
            }
        }

        result.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        if (result.size() > maxTargets) {
            // The copy keeps the result separate from the larger list.
            return new ArrayList<>(result.subList(0, maxTargets));
        }
        return result;
    }

    /**
     * Returns null unless the block is a fully grown crop standing on farmland.
     */
    private static @Nullable BlockState getMatureCropState(ServerLevel world, BlockPos pos) {
        final BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
            return null;
        }
        final BlockState soil = world.getBlockState(pos.below());
        if (!(soil.getBlock() instanceof FarmlandBlock)) {
            return null;
        }
        return state;
    }

    private static boolean isValidCropTarget(ServerLevel world, BlockPos pos) {
        return getMatureCropState(world, pos) != null;
    }

    private static void tryReplant(ServerLevel world, LivingEntity mannequin, UUID mannequinId, BlockPos cropPos, CropBlock crop) {
        // Replanting is skipped unless the harvested spot is air.
        final BlockState afterBreak = world.getBlockState(cropPos);
        if (!afterBreak.isAir()) {
            return;
        }

        // The crop block's item form is used as the seed. Blocks with no item form give AIR and
        // are not replanted.
        final Item seedItem = crop.asItem();
        if (seedItem == Items.AIR) {
            return;
        }

        final BlockPos soilPos = cropPos.below();
        final BlockState soil = world.getBlockState(soilPos);
        if (!(soil.getBlock() instanceof FarmlandBlock)) {
            // If the soil is no longer farmland, it is tilled again before a seed is taken. A
            // dirt-like block can therefore end up as farmland even when no seed is found.
            if (!restoreFarmland(world, soilPos)) {
                return;
            }
        }

        if (!consumeSeed(mannequin, mannequinId, seedItem)) {
            return;
        }

        // Flag 3 updates neighbours and sends the change to clients. The new crop starts at age 0.
        world.setBlock(cropPos, crop.getStateForAge(0), 3);
    }

    private static boolean consumeSeed(LivingEntity mannequin, UUID mannequinId, Item seedItem) {
        // The hands are checked first, in the order the enum lists them, and storage only after
        // that.
        for (InteractionHand hand : InteractionHand.values()) {
            final ItemStack stack = mannequin.getItemInHand(hand);
            if (!stack.isEmpty() && stack.is(seedItem)) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    // A stack used up to nothing is replaced with the shared empty stack.
                    mannequin.setItemInHand(hand, ItemStack.EMPTY);
                }
                return true;
            }
        }
        return InventorySystem.removeOneFromStorage(mannequinId, seedItem);
    }

    private static boolean restoreFarmland(ServerLevel world, BlockPos soilPos) {
        final BlockState current = world.getBlockState(soilPos);
        if (current.getBlock() instanceof FarmlandBlock) {
            return true;
        }
        // Only these five blocks can be turned back into farmland; anything else stops the
        // replant.
        if (current.is(Blocks.DIRT) || current.is(Blocks.COARSE_DIRT) || current.is(Blocks.ROOTED_DIRT) || current.is(Blocks.GRASS_BLOCK) || current.is(Blocks.MUD)) {
            world.setBlock(soilPos, Blocks.FARMLAND.defaultBlockState(), 3);
            return true;
        }
        return false;
    }

    /**
     * Mutable state for one mannequin, changed in place without locks. abandonTick is 0 whenever
     * there is no current target.
     */
    private static final class FarmingProfile {
        boolean enabled;
        BlockPos currentTarget;
        final Deque<BlockPos> pendingTargets = new ArrayDeque<>();
        long nextSearchTick;
        long abandonTick;
        long lastHoeWarningTick;

        void clearCurrentTarget() {
            this.currentTarget = null;
            this.abandonTick = 0L;
        }

        /**
         * Does not touch enabled; the callers set it themselves.
         */
        void clearAll() {
            clearCurrentTarget();
            this.pendingTargets.clear();
            this.nextSearchTick = 0L;
            this.lastHoeWarningTick = 0L;
        }
    }
}
