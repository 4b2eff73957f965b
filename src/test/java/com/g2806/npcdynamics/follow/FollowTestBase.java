package com.g2806.npcdynamics.follow;

import com.g2806.npcdynamics.GameTestBase;

import net.minecraft.world.entity.decoration.Mannequin;

abstract class FollowTestBase extends GameTestBase {

    Mannequin follower(double dx, double dz) {
        Mannequin m = mannequin(dx, dz);
        FollowCommands.cmdFollow(player, m.getUUID());
        return m;
    }

    /** The player walks by the given step along X each tick, as its client's position updates arrive. */
    void walk(double dx, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.teleportTo(player.getX() + dx, player.getY(), player.getZ());
            tick(1);
        }
    }
}
