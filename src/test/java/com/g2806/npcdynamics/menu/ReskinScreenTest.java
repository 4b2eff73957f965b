/*
 * Checks the reskin flow from name tag to server. openReskin interacts with the NPC while holding
 * whatever the test put in hand, waits a tick for the screen, then types the name. Pressing Reskin
 * sends the request. The first test checks what a successful reskin changes on the mannequin and
 * what it costs. The second checks that every refusal, whether the screen or the server catches
 * it, leaves the name, profile, tag count and chat unchanged.
 */
package com.g2806.npcdynamics.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;
import com.g2806.npcdynamics.client.ui.ReskinScreen;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A name tag on a mannequin opens the reskin screen; Reskin gives the NPC the typed player's skin. */
class ReskinScreenTest extends GameTestBase {

    private void openReskin(Mannequin npc, String name) {
        input.interact(npc);
        // The screen only appears after a client tick, so the screen check has to follow tick(1).
        tick(1);
        assertScreen(ReskinScreen.class, client);
        type(textBox(0), name);
    }

    @Test
    void nameTagReskinsTheNpcAndUsesUpOneTag() {
        Mannequin npc = mannequin(0, 2);
        hold(player, new ItemStack(Items.NAME_TAG, 2));
        openReskin(npc, "Notch");
        // The gender button shows the current choice, Male by default. Pressing it switches to
        // female, which also selects the slim skin model.
        press("Gender: Male");
        press("Reskin");

        assertNull(client.screen);
        assertEquals(Optional.of("Notch"), npc.getProfile().name());
        assertEquals("Notch", npc.getCustomName().getString());
        assertTrue(npc.isCustomNameVisible() && npc.getHideDescription());
        assertEquals("female", GenderSystem.getGender(npc.getUUID()));
        assertEquals(Optional.of(PlayerSkin.Model.SLIM), npc.getProfile().skinPatch().model());
        assertTrue(NaturalSpawnSystem.isPersistent(npc.getUUID()));
        // Two tags went in and one was used up in survival.
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(lang("npcdynamics.message.reskinned", "Notch"), lastChat());

        player.setGameMode(GameType.CREATIVE);
        // This reskin leaves the gender button alone, so it gets the default male gender and wide
        // model. In creative the tag is not used up.
        openReskin(npc, "jeb_");
        press("Reskin");
        assertEquals("male", GenderSystem.getGender(npc.getUUID()));
        assertEquals(Optional.of(PlayerSkin.Model.WIDE), npc.getProfile().skinPatch().model());
        assertEquals(1, player.getMainHandItem().getCount(), "creative keeps the tag");
    }

    @Test
    void reskinIsRefusedForABlankNameAnotherLevelFarAwayOrWithoutANameTag() {
        Mannequin npc = mannequin(0, 2);
        npc.setCustomName(Component.literal("Bob"));
        ResolvableProfile before = npc.getProfile();
        hold(player, new ItemStack(Items.NAME_TAG, 5));

        openReskin(npc, "   ");
        press("Reskin");
        assertScreen(ReskinScreen.class, client); // nothing sent, the screen stays
        // Sends the blank name straight to the server, skipping the screen's check, so the server
        // must ignore it too.
        NPCMenuClientNetworking.sendReskin(npc.getUUID(), " ", false);
        tick(1);

        textBox(0).setValue("");
        type(textBox(0), "Steve_is_far_away_now");
        // The box holds at most 16 characters, so the 21-character name is cut to
        // "Steve_is_far_awa".
        assertEquals("Steve_is_far_awa", textBox(0).getValue());
        // Moving 101 blocks along x puts the player out of range of the NPC before pressing
        // Reskin.
        player.teleportTo(player.getX() + 101, player.getY(), player.getZ());
        press("Reskin");

        resetPlayer(player);
        // Sent with an empty hand, so the only reason to refuse is the missing name tag.
        NPCMenuClientNetworking.sendReskin(npc.getUUID(), "Alex", false); // nothing in hand
        tick(1);
        hold(player, new ItemStack(Items.NAME_TAG, 5));
        openReskin(npc, "Alex");
        // The same position in the Nether puts the player in a different level from the NPC.
        player.teleport(new TeleportTransition(game.server.getLevel(Level.NETHER), player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        press("Reskin");

        // None of the refused attempts renamed the NPC, changed its profile, used a tag or sent a
        // chat message.
        assertEquals("Bob", npc.getCustomName().getString());
        assertEquals(before, npc.getProfile());
        assertEquals(5, player.getMainHandItem().getCount());
        assertTrue(player.chatMessages.isEmpty(), player.chatMessages::toString);
    }
}
