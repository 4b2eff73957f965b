package com.g2806.npcdynamics.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.ui.NPCMenuScreen;
import com.g2806.npcdynamics.follow.FollowCommands;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Shared steps of the combat tests: zombies, NPCs with gear, menu presses and attack modes. */
abstract class CombatTestBase extends GameTestBase {

    /** A zombie on the floor; without AI it stands still. */
    protected Zombie zombie(double dx, double dz, boolean ai) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setNoAi(!ai);
        zombie.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5 + dz);
        assertTrue(level.addFreshEntity(zombie));
        return zombie;
    }

    /** Moves the player 10 blocks to -X, beyond the 8 blocks at which idle NPCs turn to gaze at it (so they keep facing +Z). */
    protected void playerAside() {
        player.teleportTo(origin.getX() - 9.5, origin.getY() + 1, origin.getZ() + 0.5);
    }

    protected Mannequin npc(double dx, double dz, Item mainHand) {
        Mannequin npc = mannequin(dx, dz);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(mainHand));
        return npc;
    }

    /** Right-clicks the NPC and presses the menu button with the given text. */
    protected void menu(Mannequin npc, String button) {
        input.interact(npc);
        tickUntil(5, () -> client.screen instanceof NPCMenuScreen);
        press(button);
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
