package com.g2806.npcdynamics.menu;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.ui.NPCMenuScreen;

import net.minecraft.world.entity.decoration.Mannequin;

/** Opens the NPC menu the way a player does: a right-click on the mannequin, then one tick. */
abstract class NPCMenuTestBase extends GameTestBase {
    protected void openMenu(Mannequin npc) {
        client.setScreen(null);
        input.interact(npc);
        tick(1);
        assertScreen(NPCMenuScreen.class, client);
    }

    /** Opens the menu, presses a button, checks the menu closed and returns the action-bar message. */
    protected String pressInMenu(Mannequin npc, String button) {
        openMenu(npc);
        press(button);
        assertNull(client.screen, "the menu closes after " + button);
        return lastActionBar();
    }
}
