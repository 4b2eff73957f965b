/*
 * Game tests that press the NPC menu's buttons and check both the server-side effect and the
 * action-bar message the player gets. Most steps go through pressInMenu, whose return value is
 * compared with the expected message or next button label, built by msg from npcdynamics.message
 * keys. Some tests open the menu and then change something before pressing: dimension, game mode,
 * permission level, or the NPC's existence. These expect the server to judge the action by the
 * state at the time of the press. activity runs one shared pattern for the mining, farming and
 * tree-cutting buttons.
 */
package com.g2806.npcdynamics.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;
import com.g2806.npcdynamics.combat.AttackSystem.AttackMode;
import com.g2806.npcdynamics.combat.AttackSystem;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.follow.farming.FarmingAssistSystem;
import com.g2806.npcdynamics.follow.mining.MiningAssistSystem;
import com.g2806.npcdynamics.follow.treecutting.TreeCuttingAssistSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;
import com.g2806.npcdynamics.network.NPCMenuNetworking.MenuAction;

import io.wispforest.owo.ui.component.TextBoxComponent;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Every NPC-menu button, pressed on the open menu: the action runs on the server and the player is told. */
class NPCMenuActionsTest extends NPCMenuTestBase {

    /**
     * Resolves a translation key under npcdynamics.message with its arguments.
     */
    private static String msg(String key, Object... args) {
        return lang("npcdynamics.message." + key, args);
    }

    @Test
    void followThenStay() {
        Mannequin npc = mannequin(0, 3);
        assertEquals(msg("following"), pressInMenu(npc, "Follow"));
        assertTrue(FollowAssignments.isFollowing(npc.getUUID(), player.getUUID()));
        assertEquals(msg("staying"), pressInMenu(npc, "Stay"));
        // Stay clears the follow target altogether, not just the link to this player.
        assertFalse(FollowAssignments.hasFollowTarget(npc.getUUID()));
    }

    @Test
    void comeTeleportsTheNpcBehindThePlayersView() {
        Mannequin npc = mannequin(8, 8);
        player.setYRot(90); // looking towards -x
        player.setYHeadRot(90);
        assertEquals(msg("come_here"), pressInMenu(npc, "Come"));
        // Facing -x, behind the view is +x, so the NPC lands 1.5 blocks +x of the player, within
        // 0.3.
        assertTrue(npc.position().distanceTo(player.position().add(1.5, 0, 0)) < 0.3, npc.position()::toString);

        // The menu is opened in the overworld, and then the player moves to the nether before
        // pressing Come.
        openMenu(npc);
        ServerLevel nether = game.server.getLevel(Level.NETHER);
        player.teleport(new TeleportTransition(nether, player.position(), Vec3.ZERO, 90, 0, TeleportTransition.DO_NOTHING));
        press("Come");
        assertSame(nether, npc.level(), "brought into the player's dimension");
        assertTrue(npc.position().distanceTo(player.position().add(1.5, 0, 0)) < 0.3, npc.position()::toString);
    }

    @Test
    void giveHandItemFillsMainHandThenOffHandThenDrops() {
        Mannequin npc = mannequin(0, 2);
        hold(player, new ItemStack(Items.STICK, 3));
        // Three presses with a stack of 3 sticks: one to the main hand, one to the off hand, and
        // the third dropped at the NPC's feet.
        for (int i = 0; i < 3; i++) {
            assertEquals(msg("item_delivered"), pressInMenu(npc, "Give hand item"));
        }
        assertEquals(1, npc.getMainHandItem().getCount());
        assertTrue(npc.getOffhandItem().is(Items.STICK));
        // the third is dropped at its feet, where the standing NPC picks it up into its storage
        assertTrue(storage(npc).getItem(0).is(Items.STICK));
        assertTrue(player.getMainHandItem().isEmpty());
        // With the hand now empty, a fourth press reports there is nothing to give.
        assertEquals(msg("no_item_in_hand"), pressInMenu(npc, "Give hand item"));
    }

    @Test
    void giveArmorEquipsTheNamedSlotAndDropsTheOldPiece() {
        Mannequin npc = mannequin(0, 2);
        hold(player, new ItemStack(Items.IRON_HELMET));
        assertEquals(msg("armor_equipped"), pressInMenu(npc, "Give armor"));
        hold(player, new ItemStack(Items.DIAMOND_HELMET));
        assertEquals(msg("armor_equipped"), pressInMenu(npc, "Give armor"));
        assertTrue(npc.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        // The replaced iron helmet is dropped and then picked up into storage slot 0.
        assertTrue(storage(npc).getItem(0).is(Items.IRON_HELMET), "dropped, then picked up");
        assertTrue(player.getMainHandItem().isEmpty());

        hold(player, new ItemStack(Items.STICK));
        // A stick is not armor, so the press is refused.
        assertEquals(msg("must_hold_armor"), pressInMenu(npc, "Give armor"));
    }

    @Test
    void removeHandItemGivesItToACreativePlayerOnly() {
        Mannequin npc = mannequin(0, 2, Items.IRON_SWORD);
        player.setGameMode(GameType.CREATIVE);
        assertEquals(msg("item_removed"), pressInMenu(npc, "Remove hand item"));
        assertTrue(npc.getMainHandItem().isEmpty());
        assertEquals(1, player.getInventory().countItem(Items.IRON_SWORD));

        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        openMenu(npc);
        // Switching to survival after the menu opened must be caught at press time, leaving the
        // sword on the NPC.
        player.setGameMode(GameType.SURVIVAL); // changed while the menu is open
        press("Remove hand item");
        assertEquals(msg("no_permission_remove_hand"), lastActionBar());
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD));
    }

    @Test
    void giftPutsTheWholeStackIntoStorageUntilItIsFull() {
        Mannequin npc = mannequin(0, 2);
        hold(player, new ItemStack(Items.STONE, 10));
        assertEquals(msg("item_gifted"), pressInMenu(npc, "Gift"));
        SimpleContainer storage = storage(npc);
        // All 10 stones go into the first slot, and the player's hand is emptied.
        assertEquals(10, storage.getItem(0).getCount());
        assertTrue(player.getMainHandItem().isEmpty());
        ItemStack named = new ItemStack(Items.STONE, 3);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Keepsake"));
        hold(player, named);
        pressInMenu(npc, "Gift");
        // Items with different components do not stack, so the renamed stones take slot 1.
        assertEquals(10, storage.getItem(0).getCount(), "a renamed stack is not merged into the plain one");
        assertEquals("Keepsake", storage.getItem(1).get(DataComponents.CUSTOM_NAME).getString());

        // Slots 1 to 8 are filled with full dirt stacks and slot 0 holds stone, so there is no
        // room for sticks. The player keeps all 5.
        for (int i = 1; i < 9; i++) {
            storage.setItem(i, new ItemStack(Items.DIRT, 64));
        }
        hold(player, new ItemStack(Items.STICK, 5));
        assertEquals(msg("storage_full"), pressInMenu(npc, "Gift"));
        assertEquals(5, player.getMainHandItem().getCount());
    }

    @Test
    void inventoryOpensTheStorageForACreativeGamemasterOnly() {
        Mannequin npc = mannequin(0, 2);
        npc.setCustomName(Component.literal("Bob"));
        player.setGameMode(GameType.CREATIVE);
        player.setPermissionLevel(PermissionLevel.GAMEMASTERS);
        openMenu(npc);
        press("Inventory");
        // Opening the storage closes the menu screen and opens a one-row chest menu on the NPC's
        // own storage container, titled with its name.
        assertNull(client.screen);
        ChestMenu menu = (ChestMenu) player.containerMenu;
        assertSame(storage(npc), menu.getContainer());
        assertEquals(1, menu.getRowCount());
        assertEquals("Inventory of Bob", player.connection.menuTitle.getString());

        // Clears the chest menu left over from the first part before reopening the NPC menu.
        player.containerMenu = null;
        openMenu(npc);
        player.setPermissionLevel(PermissionLevel.ALL); // deopped while the menu is open
        press("Inventory");
        // Dropping to PermissionLevel.ALL while the menu is open must deny the storage at press
        // time.
        assertEquals(msg("no_permission_open_storage"), lastActionBar());
        assertNull(player.containerMenu);
    }

    @Test
    void attackModeCyclesOnTheMenuAndOnTheActivitiesScreen() {
        Mannequin npc = mannequin(0, 2);
        String[] shown = {"Disabled", "Defend", "Assist", "Guard"};
        AttackMode[] next = {AttackMode.FOLLOW_DEFEND, AttackMode.FOLLOW_ASSIST, AttackMode.GUARD_PERIMETER, AttackMode.DISABLED};
        for (int i = 0; i < 4; i++) {
            // Each press shows the next mode's label. For example, at i 3 the Guard button leads
            // to "Disabled" and sets DISABLED, closing the cycle.
            assertEquals("Attack mode: " + shown[(i + 1) % 4], pressInMenu(npc, "Attack mode: " + shown[i]));
            assertEquals(next[i], AttackSystem.getMode(npc.getUUID()));
        }
        openMenu(npc);
        press("Activities");
        // The Activities screen's attack button also cycles, here from Disabled to FOLLOW_DEFEND,
        // and it closes the screen.
        press("Attack mode: Disabled");
        assertNull(client.screen);
        assertEquals(AttackMode.FOLLOW_DEFEND, AttackSystem.getMode(npc.getUUID()));
    }

    @Test
    void setHomeThenGoHomeWalksTheNpcBack() {
        Mannequin npc = mannequin(0, 2);
        Vec3 home = npc.position();
        assertEquals(msg("home_set"), pressInMenu(npc, "Set home"));
        // Moves the NPC 6 and 4 blocks from home, about 7.2 blocks away.
        npc.teleportTo(home.x + 6, home.y, home.z + 4);

        assertEquals(msg("going_home"), pressInMenu(npc, "Go home"));
        // Go home is done once the home system stops reporting the NPC as returning, and it must
        // then stand within 0.3 of home.
        tickUntil(200, () -> !HomeSystem.isReturning(npc.getUUID()));
        assertTrue(npc.position().distanceTo(home) < 0.3, npc.position()::toString);

        Mannequin homeless = mannequin(3, 0);
        // The action is sent straight through client networking without a menu, with null as its
        // last argument, for an NPC that has no home.
        NPCMenuClientNetworking.sendAction(MenuAction.GO_HOME, homeless.getUUID(), null);
        tick(1);
        assertEquals(msg("no_home"), lastActionBar());
    }

    @Test
    void idleModeSwitchesBetweenFreeAndStay() {
        Mannequin npc = mannequin(0, 2);
        assertEquals(msg("idle_mode", "Stay"), pressInMenu(npc, "Idle mode: Free"));
        assertEquals(PersistentIdleSystem.IdleMode.STAY, PersistentIdleSystem.getMode(npc.getUUID()));
        assertEquals(msg("idle_mode", "Free"), pressInMenu(npc, "Idle mode: Stay"));
    }

    /**
     * Without the tool, the menu button (button plus ": off") only replies with the needs message.
     * With the tool in the main hand, the Activities screen's start button enables the activity,
     * and the menu button then shows ": on" and turns it off.
     */
    private void activity(String button, String start, Item tool, String key, String needs, Predicate<UUID> enabled) {
        Mannequin npc = mannequin(0, 2);
        assertEquals(msg(needs), pressInMenu(npc, button + ": off"));
        assertFalse(enabled.test(npc.getUUID()));

        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(tool));
        openMenu(npc);
        press("Activities");
        press(start);
        assertNull(client.screen);
        assertEquals(msg(key + "_enabled"), lastActionBar());
        assertTrue(enabled.test(npc.getUUID()));

        assertEquals(msg(key + "_disabled"), pressInMenu(npc, button + ": on"));
        assertFalse(enabled.test(npc.getUUID()));
    }

    @Test
    void miningNeedsAPickaxe() {
        // Expects for example "Mine: off" to answer mining_needs_pickaxe, and the start button to
        // answer mining_enabled.
        activity("Mine", "Start mining", Items.IRON_PICKAXE, "mining", "mining_needs_pickaxe", MiningAssistSystem::isMiningEnabled);
    }

    @Test
    void farmingNeedsAHoe() {
        // Same pattern as mining, with a hoe and the farming keys.
        activity("Farm", "Start farming", Items.IRON_HOE, "farming", "farming_needs_hoe", FarmingAssistSystem::isFarmingEnabled);
    }

    @Test
    void treeCuttingNeedsAnAxe() {
        // Same pattern, with an axe and the treecutting keys.
        activity("Trees", "Start cutting trees", Items.IRON_AXE, "treecutting", "treecutting_needs_axe", TreeCuttingAssistSystem::isEnabled);
    }

    @Test
    void renameSendsTheTextBoxAndABlankNameBecomesSteve() {
        Mannequin npc = mannequin(0, 2);
        npc.setCustomName(Component.literal("Bob"));
        openMenu(npc);
        // The test expects the typed " Jr " to follow the current name and the result to be
        // trimmed: "Bob" plus " Jr " gives "Bob Jr".
        type(textBox(0), " Jr ");
        press("Rename");
        assertNull(client.screen);
        assertEquals("Bob Jr", npc.getCustomName().getString());
        assertTrue(npc.isCustomNameVisible());
        assertEquals(msg("renamed", "Bob Jr"), lastActionBar());

        openMenu(npc);
        TextBoxComponent box = textBox(0);
        // The box is cleared and given only spaces, and such a blank name falls back to Steve with
        // its own message.
        box.setValue("");
        type(box, "   ");
        press("Rename");
        assertEquals("Steve", npc.getCustomName().getString());
        assertEquals(msg("renamed_default", "Steve"), lastActionBar());
    }

    @Test
    void anNpcGoneWhileTheMenuIsOpenIsNotFound() {
        Mannequin npc = mannequin(0, 2);
        openMenu(npc);
        // The NPC is removed while its menu is still open, so the press finds no NPC and no home
        // is recorded for its UUID.
        npc.discard();
        press("Set home");
        assertEquals(msg("not_found"), lastActionBar());
        assertFalse(HomeSystem.hasHome(npc.getUUID()));
    }
}
