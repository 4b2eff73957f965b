/*
 * Drives the NPC menu through a simulated client. Each test builds a mannequin in the shared test
 * level and sets its data through the mod's systems. It then opens the menu with the inherited
 * helpers and reads the screen's labels, buttons and text boxes back as ordered lists. The
 * expected lists fix both content and order, so reordering widgets breaks these tests. Later tests
 * change the player's permission level, game mode and health between openings to show which
 * buttons depend on them and when an open screen closes by itself.
 */
package com.g2806.npcdynamics.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.client.ui.NPCMenuScreen;
import com.g2806.npcdynamics.client.ui.NPCSpecialsScreen;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.follow.experience.ExperienceSystem;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.List;

import net.fabricmc.loader.impl.game.PlayerInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Right-clicking a mannequin opens the NPC menu: what it shows, who gets it, when it closes. */
class NPCMenuScreenTest extends NPCMenuTestBase {

    @Test
    void rightClickMarksTheNpcPersistentAndShowsItsData() {
        Mannequin npc = mannequin(0, 2);
        npc.setCustomName(Component.literal("Bob"));
        // Generic damage of 4 takes the mannequin from 20 health to the 16.0 shown in the health
        // label.
        npc.hurtServer(level, level.damageSources().generic(), 4);
        // The iron chestplate is what gives the 6 in the armor label.
        npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        ExperienceSystem.addExperience(npc.getUUID(), 7);
        GenderSystem.setGender(npc.getUUID(), "female");

        openMenu(npc);

        assertTrue(NaturalSpawnSystem.isPersistent(npc.getUUID()));
        // Info labels come first, then the five tab titles. The gender is set as lowercase
        // "female" but shown capitalised.
        assertEquals(List.of("Bob", "Health: 16.0 / 20.0", "Armor: 6", "Hunger: 90%", "Experience: 7", "Gender: Female",
            "Home: none", "Idle mode: Free", "Main", "Combat", "Equipment", "Home", "Settings"), labels());
        // With no home and no follow assignment, the menu offers Follow and Set home. The text box
        // below is filled with the custom name.
        assertEquals(List.of("Follow", "Come", "Attack mode: Disabled", "Mine: off", "Farm: off", "Trees: off", "Give hand item",
            "Give armor", "Gift", "Set home", "Idle mode: Free", "Activities", "Rename"), buttons());
        assertEquals("Bob", textBox(0).getValue());
    }

    @Test
    void buttonsFollowCreativeModeOperatorLevelHomeAndFollowing() {
        Mannequin npc = mannequin(0, 2);
        player.setPermissionLevel(PermissionLevel.GAMEMASTERS);
        openMenu(npc);
        // Gamemaster level alone does not show Inventory, because the player is still in survival
        // at this point.
        assertFalse(buttons().contains("Inventory"), "a survival gamemaster may not open the storage");
        assertFalse(buttons().contains("Remove hand item"));

        player.setPermissionLevel(PermissionLevel.ALL);
        player.setGameMode(GameType.CREATIVE);
        HomeSystem.setHome(npc.getUUID(), level, npc.position(), 0, 0);
        FollowAssignments.assign(npc.getUUID(), player.getUUID());
        // After creative mode, a home and a follow assignment, Follow becomes Stay and both Remove
        // hand item and Go home appear.
        openMenu(npc);
        assertFalse(buttons().contains("Inventory"), "creative without operator level may not open the storage");
        assertTrue(buttons().containsAll(List.of("Stay", "Remove hand item", "Go home")), buttons()::toString);
        assertTrue(labels().contains("Home: assigned"));

        player.setPermissionLevel(PermissionLevel.GAMEMASTERS);
        openMenu(npc);
        // Creative together with gamemaster level is the one case here that shows Inventory, and
        // it is the first button.
        assertEquals("Inventory", buttons().get(0));
    }

    @Test
    void aPlayerWithoutTheModdedClientIsToldToInstallIt() {
        Mannequin npc = mannequin(0, 2);
        ServerPlayer other = game.joinPlayer("Other");
        other.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() - 1.5);
        PlayerInput otherInput = new PlayerInput(game, other);

        // Both the bare interaction and the one holding a name tag get the same install message,
        // one per interaction, and no screen opens.
        otherInput.interact(npc);
        hold(other, new ItemStack(Items.NAME_TAG));
        otherInput.interact(npc);
        tick(1);

        String required = lang("npcdynamics.message.client_mod_required");
        assertEquals(List.of(required, required), texts(other.chatMessages));
        assertNull(client.screen);
    }

    @Test
    void specialsScreenOpensWithTheSameDataAndGoesBack() {
        Mannequin npc = mannequin(0, 2);
        openMenu(npc);
        press("Activities");
        assertScreen(NPCSpecialsScreen.class, client);
        // The activities screen has start buttons for the three jobs plus the same attack mode
        // toggle as the main menu, then Back.
        assertEquals(List.of("Start mining", "Start farming", "Start cutting trees", "Attack mode: Disabled", "Back"), buttons());

        press("Back");
        assertScreen(NPCMenuScreen.class, client);
        assertTrue(buttons().contains("Activities"));
    }

    @Test
    void menuAndSpecialsScreenCloseWhenThePlayerIsHurtButNotWhenHealed() {
        Mannequin npc = mannequin(0, 2);
        player.setHealth(10);
        openMenu(npc);
        // Raising health from 10 to 14 is not damage, so the menu is still open after two ticks.
        player.setHealth(14);
        tick(2);
        assertScreen(NPCMenuScreen.class, client);
        // Losing even one point of health closes the menu on the next tick.
        player.hurtServer(level, level.damageSources().generic(), 1);
        tick(1);
        assertNull(client.screen);

        openMenu(npc);
        press("Activities");
        tick(2);
        assertScreen(NPCSpecialsScreen.class, client);
        // The specials screen closes on damage by the same rule.
        player.hurtServer(level, level.damageSources().generic(), 2);
        tick(1);
        assertNull(client.screen);
    }
}
