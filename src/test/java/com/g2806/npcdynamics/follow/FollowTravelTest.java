/*
 * Game tests that check a follower mannequin keeps up with the player through a dimension change,
 * a boat ride and closed wooden doors. Each test makes a follower with the base class's follower
 * helper and then moves the player or changes the world. It then advances server ticks and asserts
 * on the follower's level, vehicle, position or the door block states. The door tests build their
 * walls with wallWithDoor before the follower exists, so that its walk toward the player must
 * cross the doors.
 */
package com.g2806.npcdynamics.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FollowTravelTest extends FollowTestBase {

    @Test
    void followerIsBroughtBehindThePlayerIntoTheNewDimension() {
        Mannequin m = follower(-2, 0);
        // A few ticks let the new follower settle before the player leaves the dimension.
        tick(5);
        UUID id = m.getUUID();
        ServerLevel nether = game.server.getLevel(Level.NETHER);
        BlockPos ground = new BlockPos(origin.getX(), 40, 0);
        // A 7 by 7 stone pad at y 40 gives the player and the follower ground in the nether; flag
        // 3 updates neighbours and sends the change to clients.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                nether.setBlock(ground.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Facing +Z: behind the player is -Z.
        player.teleport(new TeleportTransition(nether, Vec3.atBottomCenterOf(ground.above()), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        tick(2);
        // Same object, same UUID, found in the nether and gone from the overworld: the follower is
        // moved across, not replaced by a copy.
        assertSame(nether, m.level());
        assertEquals(id, m.getUUID());
        assertSame(m, nether.getEntity(id));
        assertNull(level.getEntity(id));
        assertEquals(player.getX(), m.getX(), 0.3);
        assertTrue(m.getZ() < player.getZ() - 1.0, "behind the player: " + m.getZ());
    }

    @Test
    void followerBoardsThePlayersBoatAndLeaves40TicksAfterThePlayer() {
        Boat boat = EntityType.OAK_BOAT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // Places the boat on the floor at the centre of the block just east of the player.
        boat.teleportTo(origin.getX() + 1.5, origin.getY() + 1, origin.getZ() + 0.5);
        level.addFreshEntity(boat);
        // Five blocks away is too far to walk in the single tick allowed before the check below.
        Mannequin m = follower(-5, 0);
        assertTrue(player.startRiding(boat));
        tick(1);
        assertSame(boat, m.getVehicle(), "teleported to the boat and boarded");
        // Twenty more ticks show the follower stays seated rather than hopping off at once.
        tick(20);
        assertSame(boat, m.getVehicle());

        player.stopRiding();
        // The player steps 3 blocks toward +Z on foot, so the follower now has a walking player to
        // rejoin.
        player.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 3.5);
        // After exactly 40 ticks it is still aboard, and on the 41st it leaves and lands on the
        // player's exact position, since Vec3 equality has no tolerance.
        tick(40);
        assertSame(boat, m.getVehicle(), "waits 40 ticks");
        tick(1);
        assertFalse(m.isPassenger());
        assertEquals(player.position(), m.position());
    }

    /** A two-high stone wall across the way at the given x, with a closed oak door in it at z 0. */
    private BlockPos wallWithDoor(int dx) {
        // The door sits one block above origin, at the floor level where the entities walk.
        BlockPos door = origin.offset(dx, 1, 0);
        // Seven blocks wide (z -3..3) and two high, so the door is the only way through.
        for (int z = -3; z <= 3; z++) {
            level.setBlock(door.offset(0, 0, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(door.offset(0, 1, z), Blocks.STONE.defaultBlockState(), 3);
        }
        // FACING east with OPEN left at its default gives a closed door; both halves are set by
        // hand, lower first and then UPPER above it.
        BlockState closed = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        level.setBlock(door, closed, 3);
        level.setBlock(door.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        return door;
    }

    @Test
    void closedWoodenDoorIsOpenedAndClosedOnceBothAreMoreThan2Point2BlocksPastIt() {
        // The follower starts 3 blocks west of the wall and the player is east of it, so the
        // follower has to pass the door.
        BlockPos door = wallWithDoor(-3);
        Mannequin m = follower(-6, 0);

        tickUntil(60, () -> level.getBlockState(door).getValue(DoorBlock.OPEN));
        assertTrue(level.getBlockState(door.above()).getValue(DoorBlock.OPEN), "upper half opened too");
        // After 60 more ticks the follower is past the door but still close to it, and the door is
        // expected to stay open.
        tick(60);
        assertTrue(m.getX() > door.getX() + 1, "went through: " + m.getX());
        assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN), "open while the follower is within 2.2 blocks");
        // The player walks 0.2 × 15 = 3 blocks east, which pulls the follower more than 2.2 blocks
        // from the door.
        walk(0.2, 15);
        tickUntil(40, () -> !level.getBlockState(door).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(door.above()).getValue(DoorBlock.OPEN), "upper half closed too");
    }

    @Test
    void twoDoorsOpenedOneAfterTheOtherAreBothClosedAgain() {
        // Walls at x -4 and x -2 with the follower at x -7, so it crosses the first door and then
        // the second.
        BlockPos first = wallWithDoor(-4);
        BlockPos second = wallWithDoor(-2);
        follower(-7, 0);

        tickUntil(80, () -> level.getBlockState(second).getValue(DoorBlock.OPEN));
        // The first door is still open when the second opens, so both must be closed later in one
        // pass.
        assertTrue(level.getBlockState(first).getValue(DoorBlock.OPEN));
        // The player walks 0.2 × 30 = 6 blocks east, taking both entities well past the two doors.
        walk(0.2, 30);
        tickUntil(60, () -> !level.getBlockState(first).getValue(DoorBlock.OPEN) && !level.getBlockState(second).getValue(DoorBlock.OPEN));
    }
}
