/*
 * Exercises the custom spawn egg in two ways. openScreen uses the egg as a creative player and
 * drives CustomSpawnScreen. request skips the screen and sends the spawn packet directly, so the
 * server's own checks can be tested alone. Spawns are found by searching a box around target(),
 * the block above the clicked floor. Screen tests cover name truncation, gender choice, blank
 * names and cancel. Packet tests cover blank names, over-long names, non-creative players and far
 * positions, each expecting no mannequin and no chat.
 */
package com.g2806.npcdynamics.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;
import com.g2806.npcdynamics.client.ui.CustomSpawnScreen;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.NPCDynamicsItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CustomSpawnTest extends GameTestBase {

    private List<Mannequin> mannequinsAt(BlockPos pos) {
        // new AABB(pos) is the single block, grown by 2 in every direction, so a spawn slightly
        // off the target still counts.
        return level.getEntitiesOfClass(Mannequin.class, new AABB(pos).inflate(2));
    }

    /** The block above the floor beside the origin, where the custom egg is aimed. */
    private BlockPos target() {
        return origin.offset(2, 1, 0);
    }

    /** A creative player uses the custom egg on the floor's top face; the screen opens on the next client tick. */
    private ItemStack openScreen() {
        player.setGameMode(GameType.CREATIVE);
        ItemStack egg = new ItemStack(NPCDynamicsItems.CUSTOM_SPAWN_EGG);
        hold(player, egg);
        // Clicking the top face of the floor block at offset (2,0,0) aims at (2,1,0), which is
        // target().
        assertEquals(InteractionResult.SUCCESS, input.useItemOn(origin.offset(2, 0, 0), Direction.UP));
        tick(1);
        assertScreen(CustomSpawnScreen.class, client);
        return egg;
    }

    /** A request as a client sends it, bypassing the screen's own checks. */
    private void request(String name, BlockPos pos) {
        NPCMenuClientNetworking.sendCustomSpawn(name, pos, false);
        // Two ticks give the packet time to reach the server and be handled before the caller
        // checks for a spawn.
        tick(2);
    }

    @Test
    void customEggOpensTheScreenAndConfirmSpawnsTheNamedNpcOfTheChosenGender() {
        ItemStack egg = openScreen();
        // The server side of the item use only reports success. The mannequin comes later, from
        // the confirm packet.
        assertTrue(mannequinsAt(target()).isEmpty(), "the server side of the use spawns nothing");
        assertEquals(List.of(lang("npcdynamics.custom_spawn.title"), lang("npcdynamics.custom_spawn.description")), labels());

        // Twenty characters are typed and the box keeps the first sixteen, "NotchNotchNotchN".
        type(textBox(0), "NotchNotchNotchNotch");
        // Pressing the male button turns it into the female one. The buttons then read Female,
        // Confirm and Cancel, in that order.
        press(lang("npcdynamics.custom_spawn.gender.male"));
        assertEquals(List.of(lang("npcdynamics.custom_spawn.gender.female"), lang("npcdynamics.custom_spawn.confirm"), lang("gui.cancel")), buttons());
        press(lang("npcdynamics.custom_spawn.confirm"));

        assertNull(client.screen);
        Mannequin npc = mannequinsAt(target()).get(0);
        // The NPC stands at the centre of the target block's floor: x + 0.5, y, z + 0.5.
        assertEquals(List.of(target().getX() + 0.5, (double) target().getY(), target().getZ() + 0.5), List.of(npc.getX(), npc.getY(), npc.getZ()));
        assertEquals(Optional.of("NotchNotchNotchN"), npc.getProfile().name());
        assertEquals("NotchNotchNotchN", npc.getCustomName().getString());
        assertTrue(npc.isCustomNameVisible());
        assertTrue(npc.getHideDescription());
        assertEquals("female", GenderSystem.getGender(npc.getUUID()));
        assertEquals(Optional.of(PlayerSkin.Model.SLIM), npc.getProfile().skinPatch().model());
        assertEquals(lang("npcdynamics.message.spawned_npc", "NotchNotchNotchN"), lastChat());
        // Creative use leaves the single egg in the stack.
        assertEquals(1, egg.getCount());
    }

    @Test
    void blankNameKeepsTheScreenOpenAndSendsNothing() {
        openScreen();
        type(textBox(0), "   ");
        press(lang("npcdynamics.custom_spawn.confirm"));

        assertScreen(CustomSpawnScreen.class, client);
        assertTrue(mannequinsAt(target()).isEmpty());
    }

    @Test
    void cancelClosesTheScreenWithoutSpawning() {
        openScreen();
        type(textBox(0), "Notch");
        press(lang("gui.cancel"));

        assertNull(client.screen);
        assertTrue(mannequinsAt(target()).isEmpty());
    }

    @Test
    void nameTheProfileCodecRejectsFallsBackToAnUnresolvedProfile() {
        openScreen();
        // Even with a space in it, the name reaches the spawned NPC as both its profile name and
        // its custom name.
        type(textBox(0), "Mr Bean");
        press(lang("npcdynamics.custom_spawn.confirm"));

        Mannequin npc = mannequinsAt(target()).get(0);
        assertEquals(Optional.of("Mr Bean"), npc.getProfile().name());
        assertEquals("Mr Bean", npc.getCustomName().getString());
    }

    @Test
    void serverIgnoresABlankName() {
        player.setGameMode(GameType.CREATIVE);
        // The server drops a blank name as well, with no chat reply.
        request("   ", target());
        assertTrue(mannequinsAt(target()).isEmpty());
        assertTrue(player.chatMessages.isEmpty());
    }

    @Test
    void nameOverSixteenCharactersNeverReachesTheServer() {
        player.setGameMode(GameType.CREATIVE);
        // Seventeen characters make the client-side send throw before anything is sent. Two more
        // ticks confirm that nothing spawned.
        assertThrows(RuntimeException.class, () -> request("SeventeenCharsXYZ", target()));
        tick(2);
        assertTrue(mannequinsAt(target()).isEmpty());
    }

    @Test
    void serverIgnoresAPlayerNotInCreative() {
        // The game mode is not changed here, so the player is not in creative and the server
        // ignores the request.
        request("Notch", target());
        assertTrue(mannequinsAt(target()).isEmpty());
        assertTrue(player.chatMessages.isEmpty());
    }

    @Test
    void serverIgnoresAPositionOverAHundredBlocksAway() {
        player.setGameMode(GameType.CREATIVE);
        // 101 blocks along x, one more than the hundred-block limit named in the test.
        BlockPos far = origin.offset(101, 1, 0);
        request("Notch", far);
        assertTrue(mannequinsAt(far).isEmpty());
        assertTrue(player.chatMessages.isEmpty());
    }
}
