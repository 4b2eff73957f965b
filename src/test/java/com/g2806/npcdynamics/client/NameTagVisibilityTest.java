/*
 * Writes a name-tag mode file for three mannequins while the server is stopped, starts the server
 * again so the file is read, and checks each mannequin's custom-name visibility after five ticks,
 * then again once the player has moved away.
 */
package com.g2806.npcdynamics.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.decoration.Mannequin;

import org.junit.jupiter.api.Test;

/** The server-side name-tag modes, read from the world's data file when the server starts. */
class NameTagVisibilityTest extends GameTestBase {

    @Test
    void modesFromTheDataFileAreAppliedEveryFiveTicks() throws Exception {
        Mannequin always = mannequin(2, 0);
        Mannequin nearby = mannequin(-2, 0);
        Mannequin hidden = mannequin(0, 2);
        for (Mannequin m : new Mannequin[] {always, nearby, hidden}) {
            // All three start hidden, so a visible name afterwards must come from the applied
            // mode.
            m.setCustomNameVisible(false);
        }
        // Stopping the server saves its data, which creates the world's data folder that the file
        // goes into.
        game.server.stop();
        // The world's own data folder, which the other systems' saves on stop have just created.
        Path folder;
        // Takes the first folder under npcdynamics in the server directory; the test fails if
        // there is none.
        try (var folders = Files.list(game.server.getServerDirectory().resolve("npcdynamics"))) {
            folder = folders.findFirst().orElseThrow();
        }
        Path file = folder.resolve("npcdynamics_nametags.dat");
        Files.createDirectories(file.getParent());
        // The file mixes a comment line, a blank line, a lower-case and an upper-case mode, a key
        // that isn't a UUID and a line with an extra field.
        Files.writeString(file, "# modes\n\n" + nearby.getUUID() + "|nearby\n" + hidden.getUUID() + "|HIDDEN\nnot-a-uuid|hidden\n"
            + always.getUUID() + "|hidden|extra\n");
        game.server.start();
        // Set visible after the restart, so the check below shows the hidden mode turning it off.
        hidden.setCustomNameVisible(true);
        tick(5);
        assertTrue(always.isCustomNameVisible(), "no entry (or a malformed one) shows ALWAYS");
        assertTrue(nearby.isCustomNameVisible(), "a player is within 10 blocks");
        assertFalse(hidden.isCustomNameVisible());

        // The player moves to 20 blocks on +X, about 22 blocks from the nearby mannequin at -2.
        player.teleportTo(origin.getX() + 20.5, origin.getY() + 1, origin.getZ() + 0.5);
        tick(5);
        assertFalse(nearby.isCustomNameVisible());
        assertTrue(always.isCustomNameVisible());
    }
}
