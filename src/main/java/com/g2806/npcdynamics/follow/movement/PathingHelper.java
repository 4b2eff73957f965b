/*
 * Provides static block-state probes around a position for the follow movement code, reading the
 * world and holding no state of its own. One probe reports a one-block step that the walker can
 * jump onto, one reports damaging blocks or a long drop just ahead, and one looks for a dry ledge
 * next to a swimming entity and returns the direction toward it. A companion method applies the
 * jump impulse that climbs out of the water onto that ledge.
 */
package com.g2806.npcdynamics.follow.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PathingHelper {

    private PathingHelper() {}

    /**
     * True means a single-height step that can be jumped: the foot-level block 0.8 ahead is solid
     * and not low, and the two blocks above it are air. A wall two or more blocks tall therefore
     * returns false.
     */
    public static boolean isObstacleAhead(ServerLevel world, Vec3 mPos, Vec3 dir) {
        Vec3 ahead = mPos.add(dir.scale(0.8));
        // The floor of the entity's Y is used as the foot row, so on a slab or path block the
        // probe starts in the block the feet stand in.
        BlockPos foot = BlockPos.containing(ahead.x, Math.floor(mPos.y), ahead.z);
        BlockPos above = foot.above();
        BlockPos above2 = above.above();
        BlockState footState = world.getBlockState(foot);
        BlockState aboveState = world.getBlockState(above);
        BlockState aboveState2 = world.getBlockState(above2);

        boolean footSolid = !footState.isAir();
        if (footSolid && isLowProfileBlock(world, foot, footState)) {
            footSolid = false;
        }

        boolean headClear = aboveState.isAir() && aboveState2.isAir();
        return footSolid && headClear;
    }

    /**
     * Named block kinds are accepted first; anything else counts as low when its collision shape
     * is empty or tops out at 0.6 or below, so a shape 0.5 high passes and a full block at 1.0
     * does not.
     */
    static boolean isLowProfileBlock(ServerLevel world, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return true;
        }
        if (state.is(Blocks.SHORT_GRASS)) {
            return true;
        }
        // Only a bottom slab is low; a top or double slab reaches the top of its block.
        if (state.is(BlockTags.SLABS) && state.getValue(SlabBlock.TYPE) == SlabType.BOTTOM) {
            return true;
        }
        if (state.is(BlockTags.PRESSURE_PLATES)) {
            return true;
        }
        if (state.getBlock() instanceof BushBlock) {
            return true;
        }
        if (state.getBlock() instanceof TrapDoorBlock) {
            return true;
        }
        if (state.getBlock() instanceof AbstractBannerBlock) {
            return true;
        }
        VoxelShape shape = state.getCollisionShape(world, pos);
        if (shape.isEmpty()) {
            return true;
        }
        double maxY = shape.max(Direction.Axis.Y);
        return maxY <= 0.6;
    }

    /** Check if walking in a direction would take the mannequin into a hazardous block or off a cliff just ahead. */
    public static boolean isHazardAhead(ServerLevel world, Vec3 mPos, Vec3 dir, LivingEntity mannequin) {
        // The probe reaches 1.2 blocks ahead, further than the 0.8 used for obstacles, so hazards
        // are noticed before a step-up jump is attempted.
        Vec3 ahead = mPos.add(dir.scale(1.2));
        BlockPos footPos = BlockPos.containing(ahead.x, Math.floor(mPos.y), ahead.z);
        boolean fireImmune = mannequin.fireImmune() || mannequin.hasEffect(MobEffects.FIRE_RESISTANCE);

        // Checks the block below the feet, at the feet and at head height; fire immunity skips
        // only the lava, fire and magma tests, while the other damaging blocks always count.
        for (int dy = -1; dy <= 1; dy++) {
            BlockPos check = footPos.above(dy);
            BlockState state = world.getBlockState(check);

            // Lava and fire
            if (!fireImmune) {
                FluidState fluid = state.getFluidState();
                if (fluid.is(FluidTags.LAVA)) {
                    return true;
                }
                if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                    return true;
                }
                // Magma is a hazard only at ground or foot level, because a magma block at head
                // height cannot be stood on.
                if (state.is(Blocks.MAGMA_BLOCK) && dy <= 0) {
                    return true;
                }
            }

            // Cacti
            if (state.is(Blocks.CACTUS)) {
                return true;
            }

            // Sweet berry bushes
            if (state.is(Blocks.SWEET_BERRY_BUSH)) {
                return true;
            }

            // Wither rose
            if (state.is(Blocks.WITHER_ROSE)) {
                return true;
            }

            // Powder snow
            if (state.is(Blocks.POWDER_SNOW)) {
                return true;
            }
        }

        // Cliff detection: if the ground just ahead drops more than 3 blocks, treat as hazard
        BlockPos below = footPos.below();
        // The drop is measured only when the block under the probe point does not block motion;
        // any solid floor there ends the check.
        BlockState belowState = world.getBlockState(below);
        if (belowState.isAir() || !belowState.blocksMotion()) {
            // Check how far the drop is
            int depth = 0;
            // The count stops at the first solid block: solid at 5 below gives a depth of 4 and is
            // a cliff, while solid at 4 below gives 3 and is not. The depth never exceeds 5.
            for (int d = 1; d <= 5; d++) {
                BlockState deepState = world.getBlockState(footPos.below(d));
                if (deepState.blocksMotion()) {
                    break;
                }
                depth++;
            }
            if (depth >= 4) {
                return true; // 4+ block drop = cliff
            }
        }

        return false;
    }

    // Finds a walkable adjacent land position when in water and returns a planar direction toward it
    public static Vec3 findWaterExit(ServerLevel world, LivingEntity entity) {
        // Returns null when the entity is fully submerged or not in water at all, so only a
        // swimmer at the surface gets a direction.
        if (entity.isUnderWater()) {
            return null;
        }
        if (!entity.isInWater()) {
            return null;
        }

        // The four cardinal neighbours at foot level are candidates; a solid neighbour needs two
        // air blocks above it to count.
        BlockPos feetPos = entity.blockPosition();
        int[][] offsets = new int[][] {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1}
        };

        Vec3 bestDir = null;
        double bestDistSq = Double.MAX_VALUE;

        for (int[] off : offsets) {
            BlockPos adjacent = feetPos.offset(off[0], 0, off[1]);
            BlockState adjState = world.getBlockState(adjacent);
            // A passable neighbour counts only when the block above it is solid with two air
            // blocks over that, and the raised block's position is then used.
            if (!adjState.blocksMotion()) {
                BlockPos aboveAdj = adjacent.above();
                BlockState aboveAdjState = world.getBlockState(aboveAdj);
                if (!aboveAdjState.blocksMotion()) {
                    continue;
                }
                BlockPos headAbove1 = aboveAdj.above();
                BlockPos headAbove2 = headAbove1.above();
                if (!world.getBlockState(headAbove1).isAir() || !world.getBlockState(headAbove2).isAir()) {
                    continue;
                }
                adjacent = aboveAdj;
            } else {
                BlockPos head1 = adjacent.above();
                BlockPos head2 = head1.above();
                if (!world.getBlockState(head1).isAir() || !world.getBlockState(head2).isAir()) {
                    continue;
                }
            }

            double dx = (adjacent.getX() + 0.5) - entity.getX();
            double dz = (adjacent.getZ() + 0.5) - entity.getZ();
            double dSq = dx * dx + dz * dz;
            // The candidate with the smallest horizontal squared distance to its block centre
            // wins, and ties keep the earlier entry in the offset order. The result is a unit
            // vector in the horizontal plane.
            if (dSq < bestDistSq) {
                bestDistSq = dSq;
                bestDir = new Vec3(dx, 0.0, dz).normalize();
            }
        }

        return bestDir;
    }

    /**
     * Replaces the whole velocity with 0.35 along exitDir and 0.55 upward, and clears swimming;
     * exitDir is dereferenced, so a null result from findWaterExit must be checked before calling
     * this.
     */
    public static void applyWaterExitImpulse(LivingEntity entity, Vec3 exitDir) {
        double forward = 0.35;
        double upward = 0.55;
        entity.setDeltaMovement(exitDir.x * forward, upward, exitDir.z * forward);
        entity.hurtMarked = true;
        entity.setSwimming(false);
    }
}
