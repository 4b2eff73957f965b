/*
 * Tests the NPC attack modes: the menu cycling through them, a following defender hitting a
 * monster ahead within range and ignoring others, an assisting follower joining the monster its
 * player hit, and a guard killing a monster near its anchor and walking back. Modes are set
 * through the follow command, cycled a given number of presses from disabled.
 */
package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AttackModeTest extends CombatTestBase {

    @Test
    void theMenuCyclesDefendAssistGuardAndDisabled() {
        Mannequin npc = mannequin(0, 2);
        // Five names for four presses: each press uses the button labelled with the current mode,
        // the action bar reports the next one, and the last press comes back to disabled.
        String[] modes = {"disabled", "follow_defend", "follow_assist", "guard_perimeter", "disabled"};
        for (int i = 0; i < 4; i++) {
            menu(npc, lang("npcdynamics.menu.action.attack_mode", lang("npcdynamics.attack_mode." + modes[i])));
            assertEquals(lang("npcdynamics.message.attack_mode", lang("npcdynamics.attack_mode." + modes[i + 1])), lastActionBar());
        }
    }

    @Test
    void aDefendingFollowerAttacksAMonsterInFrontOfIt() {
        Mannequin npc = mannequin(0, 2);
        follow(npc);
        attackMode(npc, 1);
        // A motionless zombie 5 blocks from the NPC on -Z; its health dropping below its full 20
        // shows it was hit.
        Zombie zombie = mob(EntityType.ZOMBIE, 0, -3, false);
        tickUntil(100, () -> zombie.getHealth() < 20);
    }

    @Test
    void aDefendingFollowerLeavesMonstersBehindItOrBeyondTenBlocks() {
        Mannequin npc = mannequin(0, 2);
        follow(npc);
        attackMode(npc, 1);
        // One zombie 4 blocks from the NPC on +Z and one 13.5 blocks away on -Z; neither may lose
        // health in 100 ticks.
        Zombie behind = mob(EntityType.ZOMBIE, 0, 6, false);
        Zombie far = mob(EntityType.ZOMBIE, 0, -11.5, false);
        tick(100);
        assertEquals(20, behind.getHealth());
        assertEquals(20, far.getHealth());
    }

    @Test
    void anAssistingFollowerAttacksTheMonsterItsPlayerHit() {
        Mannequin npc = mannequin(0, 2, Items.IRON_SWORD);
        follow(npc);
        attackMode(npc, 2);
        Zombie zombie = mob(EntityType.ZOMBIE, 3, 0, false);
        // For 40 ticks, before the player attacks, the assisting NPC leaves the zombie alone.
        tick(40);
        assertEquals(20, zombie.getHealth());

        input.attack(zombie);
        // The player's empty hand deals 1 damage, taking the zombie from 20 to 19, so any lower
        // value comes from the NPC.
        assertEquals(19, zombie.getHealth());
        tickUntil(60, () -> zombie.getHealth() < 19);
    }

    @Test
    void aGuardKillsAMonsterNearItsAnchorAndWalksBack() {
        playerAside();
        Mannequin npc = mannequin(0, -4, Items.IRON_SWORD);
        attackMode(npc, 3);
        // The anchor is read before any tick, so it is the spawn position.
        Vec3 anchor = npc.position();
        Zombie zombie = mob(EntityType.ZOMBIE, 0, 5, false);
        tickUntil(200, () -> !zombie.isAlive());
        // The guard must have left its anchor by more than 3 blocks to reach the zombie 9 blocks
        // away.
        assertTrue(npc.position().distanceTo(anchor) > 3, "went to the zombie");
        tickUntil(100, () -> npc.position().distanceTo(anchor) < 1);
    }
}
