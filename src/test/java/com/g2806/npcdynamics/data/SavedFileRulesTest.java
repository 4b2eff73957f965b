/*
 * Checks that the NPC data loaders accept hand-edited files at server start. While the server is
 * stopped, write puts one file per kind of data into the level folder, each starting with HEADER
 * and placing broken lines before a well-formed one. After the restart the test checks the
 * well-formed values through the menu, the storage, the name tag and the despawning of a natural
 * mannequin.
 */
package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Data files written by hand while the server is stopped, as a player editing them would. */
class SavedFileRulesTest extends DataTestBase {
    /**
     * A comment line, an empty line and a line of only spaces, all of which the loaders must pass
     * over.
     */
    private static final String HEADER = "# written by hand\n\n   \n";

    @Test
    void loadersReadTheSanitisedLevelFolderAndSkipCommentsBlankAndMalformedLines() throws IOException {
        Mannequin npc = mannequin(2, 0);
        npc.setCustomName(Component.literal("Bob"));
        npc.setCustomNameVisible(true);
        Mannequin natural = mannequin(-3, 0);
        String id = npc.getUUID().toString();
        // After the id come the dimension, x, 64 for y, z, and two fields of 0.0, which places
        // home 5 blocks south of the origin.
        String home = "|minecraft:overworld|" + (origin.getX() + 0.5) + "|64.0|" + (origin.getZ() + 5.5) + "|0.0|0.0";
        String slot0 = "{id:\"minecraft:iron_sword\",count:1,components:{\"minecraft:damage\":7}}";

        game.server.stop();
        // The tests run on a world named "New World" (see the pom), whose folder is New_World.
        Path dir = game.server.getServerDirectory().resolve("npcdynamics").resolve("New_World");
        write(dir, "gender", "not-a-uuid|male\n" + id + "\n" + id + "|female\n");
        write(dir, "homes", id + "|minecraft:overworld|1|2\n" + id + "|minecraft:overworld|x|64|0|0|0\n" + id + home + "\n");
        write(dir, "attack", id + "|no_such_mode\n" + id + "|guard_perimeter|1|oops|3\n" + id + "|follow_assist\n");
        // Of the hunger lines, only the value 10 parses, and the menu must show it as 50%.
        write(dir, "hunger", id + "|lots\n" + id + "\n" + id + "|10\n");
        write(dir, "idle", id + "|stay|extra\nnot-a-uuid|stay\n" + id + "|stay\n");
        write(dir, "nametags", id + "|hidden|extra\nnot-a-uuid|hidden\n" + id + "|hidden\n");
        // Inventory fields are tab-separated after the id; the cut-off third field must be skipped
        // while the iron sword with damage 7 still loads into slot 0.
        write(dir, "inventories", "not-a-uuid\t" + slot0 + "\n" + id + "\t" + slot0 + "\t{id:\t\t\t\t\t\t\t\n");
        // Only the last line pairs natural_steve with a real id, so only that mannequin must
        // despawn once the player is far away.
        write(dir, "natural_spawns", "natural_steve|not-a-uuid\nwolf|" + natural.getUUID() + "\nnatural_steve|" + natural.getUUID() + "\n");
        game.server.start();

        tick(5);
        assertFalse(npc.isCustomNameVisible());
        openMenu(npc);
        assertTrue(labels().containsAll(List.of(lang("npcdynamics.menu.gender", lang("npcdynamics.gender.female")),
            lang("npcdynamics.menu.home.assigned"), lang("npcdynamics.menu.hunger", "50%"),
            lang("npcdynamics.menu.idle_mode", lang("npcdynamics.idle_mode.stay")))), labels()::toString);
        assertTrue(buttons().contains(attackButton("follow_assist")), buttons()::toString);
        ItemStack sword = storageSlot(npc, 0);
        assertEquals(Items.IRON_SWORD, sword.getItem());
        assertEquals(7, sword.getDamageValue());

        BlockPos far = origin.offset(0, 0, 300);
        floor(far, 1, Blocks.STONE.defaultBlockState());
        player.teleportTo(far.getX() + 0.5, far.getY() + 1, far.getZ() + 0.5);
        tickUntil(201, natural::isRemoved);
    }

    private static void write(Path dir, String name, String lines) throws IOException {
        Files.createDirectories(dir);
        // Every file is named npcdynamics_<name>.dat and opens with HEADER, so each one begins
        // with lines the loaders must skip.
        Files.writeString(dir.resolve("npcdynamics_" + name + ".dat"), HEADER + lines);
    }
}
