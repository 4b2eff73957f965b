package com.g2806.npcdynamics.menu;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.g2806.npcdynamics.GameTestBase;

import net.minecraft.world.entity.decoration.Mannequin;

abstract class NPCMenuTestBase extends GameTestBase {
    /** Opens the menu, presses a button, checks the menu closed and returns the action-bar message. */
    protected String pressInMenu(Mannequin npc, String button) {
        menu(npc, button);
        assertNull(client.screen, "the menu closes after " + button);
        return lastActionBar();
    }
}
