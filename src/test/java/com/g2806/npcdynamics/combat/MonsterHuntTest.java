/*
 * Checks that zombies hunt mannequins by sight. A zombie with a clear view must target the
 * mannequin and hurt it, and a zombie behind a stone wall must not target it at all.
 */
package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class MonsterHuntTest extends CombatTestBase {

    @Test
    void aZombieTargetsAndAttacksAMannequinItCanSee() {
        // Creative mode keeps the zombie from choosing the player, so the mannequin is the only
        // target it can pick.
        player.setGameMode(GameType.CREATIVE);
        Mannequin npc = mannequin(0, 2);
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 8, true);
        tickUntil(20, () -> zombie.getTarget() == npc);
        tickUntil(100, () -> npc.getHealth() < 20);
        assertSame(npc, zombie.getTarget());
    }

    @Test
    void aZombieIgnoresAMannequinBehindAWall() {
        player.setGameMode(GameType.CREATIVE);
        // A stone wall nine wide and three high at z 5 stands between the mannequin at z 2 and the
        // zombie at z 8.
        for (int x = -4; x <= 4; x++) {
            for (int y = 1; y <= 3; y++) {
                stone(x, y, 5);
            }
        }
        mannequin(0, 2);
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 8, true);
        tick(40);
        assertNull(zombie.getTarget());
    }
}
