package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;

import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;

/** Menu helpers shared by the saved-data tests. */
abstract class DataTestBase extends GameTestBase {

    static String attackButton(String mode) {
        return lang("npcdynamics.menu.action.attack_mode", lang("npcdynamics.attack_mode." + mode));
    }

    static String idleButton(String mode) {
        return lang("npcdynamics.menu.action.idle_mode", lang("npcdynamics.idle_mode." + mode));
    }

    /** Opens the NPC's storage as a creative game master and returns what its chest menu shows in the slot. */
    ItemStack storageSlot(Mannequin npc, int slot) {
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        player.setPermissionLevel(net.minecraft.server.permissions.PermissionLevel.GAMEMASTERS);
        menu(npc, lang("npcdynamics.menu.inventory"));
        assertTrue(player.containerMenu instanceof net.minecraft.world.inventory.ChestMenu, "no storage menu open");
        return ((net.minecraft.world.inventory.ChestMenu) player.containerMenu).getContainer().getItem(slot);
    }
}
