package com.g2806.npcdynamics.combat;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.follow.FollowCommands;

import net.minecraft.world.entity.decoration.Mannequin;

/** Shared steps of the combat tests: following and attack modes. */
abstract class CombatTestBase extends GameTestBase {

    /** Moves the player 10 blocks to -X, beyond the 8 blocks at which idle NPCs turn to gaze at it (so they keep facing +Z). */
    protected void playerAside() {
        player.teleportTo(origin.getX() - 9.5, origin.getY() + 1, origin.getZ() + 0.5);
    }

    protected void follow(Mannequin npc) {
        menu(npc, lang("npcdynamics.menu.action.follow"));
    }

    /** Cycles the attack mode the given number of times: 1 defend, 2 assist, 3 guard, 4 disabled. */
    protected void attackMode(Mannequin npc, int presses) {
        for (int i = 0; i < presses; i++) {
            FollowCommands.cmdToggleAttack(game.server, player, npc.getUUID());
        }
    }
}
