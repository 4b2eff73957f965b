/*
 * Opens wooden doors standing between a mannequin and its target player, then closes them again
 * once both have moved away. handleDoorInteraction is driven repeatedly with current positions:
 * each call first settles the mannequin's pending DoorTasks, then opens at most one closed door
 * found ahead and records a new task for it. All tasks live in one static map shared across
 * mannequins and keyed by UUID. The server tick count serves as the clock for close delays.
 * clearDoorState discards a mannequin's tasks without touching the doors themselves.
 */
package com.g2806.npcdynamics.mannequin.navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 */
public final class DoorNavigationSystem {
    /**
     * Keyed by mannequin UUID; each mannequin tracks every door it opened until that door is
     * closed again.
     */
    private static final Map<UUID, List<DoorTask>> ACTIVE_DOOR_TASKS = new ConcurrentHashMap<>();

    private DoorNavigationSystem() {
    }

    public static void handleDoorInteraction(ServerLevel world, LivingEntity mannequin, Player target,
                                             Vec3 mannequinPos, Vec3 targetPos) {
        UUID mannequinId = mannequin.getUUID();
        // Both openTick and now come from this counter, so their difference is a count of elapsed
        // server ticks.
        long now = world.getServer().getTickCount();

        // Pending tasks are resolved first. A door is dropped if the block is no longer a door
        // or is already closed.
        for (Iterator<DoorTask> tasks = ACTIVE_DOOR_TASKS.getOrDefault(mannequinId, List.of()).iterator(); tasks.hasNext(); ) {
            DoorTask current = tasks.next();
            BlockState state = world.getBlockState(current.doorPos());
            if (!(state.getBlock() instanceof DoorBlock)) {
                tasks.remove();
            } else if (state.getValue(DoorBlock.OPEN)) {
                double mannequinDist = current.horizontalDistanceSq(mannequinPos);
                double playerDist = current.horizontalDistanceSq(targetPos);
                // A door closes only when all four checks pass. Example: opened at tick 100,
                // checked at tick 140 (elapsed 40, meeting the 40-tick delay), with the mannequin
                // 3 blocks from the door centre (9 > 4.84) and the player farther still. If
                // setDoorOpen returns false, for instance for a door outside the wooden tag, the
                // task stays.
                if (now - current.openTick() >= current.closeDelayTicks()
                        && mannequinDist > current.clearDistanceSq()
                        && playerDist > current.clearDistanceSq()
                        && setDoorOpen(world, current.doorPos(), state, false)) {
                    tasks.remove();
                }
            } else {
                // Door was closed by something else; the task is no longer needed
                tasks.remove();
            }
        }

        BlockPos doorPos = findClosedDoorAhead(world, mannequin, target, mannequinPos, targetPos);
        if (doorPos == null) return;

        BlockState state = world.getBlockState(doorPos);
        // Nothing is recorded unless the door actually changed state, so non-wooden doors are
        // never tracked.
        if (!setDoorOpen(world, doorPos, state, true)) return;

        // The loop above already dropped tasks for closed doors, and only closed doors are
        // returned here, so one door is not tracked twice at once. The clearance radius is 2.2
        // blocks, squared to 4.84 when compared.
        ACTIVE_DOOR_TASKS.computeIfAbsent(mannequinId, id -> new ArrayList<>()).add(new DoorTask(doorPos, now, 40L, 2.2));
    }

    /**
     * Doors this mannequin left open stay open; only the bookkeeping is dropped.
     */
    public static void clearDoorState(UUID mannequinId) {
        ACTIVE_DOOR_TASKS.remove(mannequinId);
    }

    private static BlockPos findClosedDoorAhead(ServerLevel world, LivingEntity mannequin, Player target,
                                                Vec3 mannequinPos, Vec3 targetPos) {
        Vec3 forward = targetPos.subtract(mannequinPos);
        Direction facing;
        double absX = Math.abs(forward.x);
        double absZ = Math.abs(forward.z);
        // Picks the dominant horizontal axis toward the target. (3, _, -1) gives EAST and (0.5, _,
        // -2) gives NORTH. Equal components of more than 0.001 fall to the Z axis. A target
        // directly above or below falls back to the mannequin's own facing.
        if (absX > absZ) {
            facing = forward.x >= 0.0 ? Direction.EAST : Direction.WEST;
        } else if (absZ > 0.001) {
            facing = forward.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
        } else {
            facing = mannequin.getDirection();
        }

        BlockPos base = BlockPos.containing(mannequinPos.x, Math.floor(mannequinPos.y), mannequinPos.z);
        // Probes one and two blocks ahead at foot level. getDoorBase also accepts a hit on the
        // upper half or on the block above a lower half.
        for (int i = 1; i <= 2; i++) {
            BlockPos candidate = base.relative(facing, i);
            BlockPos door = getDoorBase(world, candidate);
            if (door == null) continue;
            BlockState state = world.getBlockState(door);
            if (state.getBlock() instanceof DoorBlock && !state.getValue(DoorBlock.OPEN)) {
                return door;
            }
        }

        // Fallback probe at the midpoint. A mannequin at x=0 and a target at x=6 probe x=3.
        Vec3 mid = mannequinPos.add(targetPos).scale(0.5);
        BlockPos midPos = BlockPos.containing(mid.x, Math.floor(mid.y), mid.z);
        BlockPos door = getDoorBase(world, midPos);
        if (door != null) {
            BlockState state = world.getBlockState(door);
            if (state.getBlock() instanceof DoorBlock && !state.getValue(DoorBlock.OPEN)) {
                return door;
            }
        }
        return null;
    }

    /**
     * Normalises a position to the door's lower half. A lower half returns itself. An upper half
     * returns the block below, but only if that is a door, otherwise null. A non-door block
     * returns the block below when that is a lower door half. Anything else returns null.
     */
    private static BlockPos getDoorBase(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock) {
            if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                pos = pos.below();
                state = world.getBlockState(pos);
                if (!(state.getBlock() instanceof DoorBlock)) return null;
            }
            return pos;
        }

        BlockPos below = pos.below();
        BlockState belowState = world.getBlockState(below);
        if (belowState.getBlock() instanceof DoorBlock && belowState.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
            return below;
        }
        return null;
    }

    /**
     * Returns false for non-doors, doors outside the wooden-doors tag, or doors already in the
     * requested state. Callers rely on this result both to record and to remove tasks.
     */
    private static boolean setDoorOpen(ServerLevel world, BlockPos doorPos, BlockState state, boolean open) {
        if (!(state.getBlock() instanceof DoorBlock)) return false;
        if (!state.is(BlockTags.WOODEN_DOORS)) return false;
        if (state.getValue(DoorBlock.OPEN) == open) return false;

        world.setBlock(doorPos, state.setValue(DoorBlock.OPEN, open), 3);
        // The upper half is assumed to sit directly above, and it is written only if that block is
        // a door.
        BlockPos upperPos = doorPos.above();
        BlockState upperState = world.getBlockState(upperPos);
        if (upperState.getBlock() instanceof DoorBlock) {
            world.setBlock(upperPos, upperState.setValue(DoorBlock.OPEN, open), 3);
        }
        world.levelEvent(null, open ? 1006 : 1012, doorPos, 0);
        return true;
    }

    /**
     * Distances are horizontal only and measured from the door block's centre.
     */
    private record DoorTask(BlockPos doorPos, long openTick, long closeDelayTicks, double clearDistance) {
        double clearDistanceSq() {
            return clearDistance * clearDistance;
        }

        /**
         * A door at (10, 64, 5) and a position at (12.0, y, 5.5) give dx=1.5 and dz=0, so the
         * result is 2.25.
         */
        double horizontalDistanceSq(Vec3 pos) {
            double dx = pos.x - (doorPos.getX() + 0.5);
            double dz = pos.z - (doorPos.getZ() + 0.5);
            return dx * dx + dz * dz;
        }
    }
}
