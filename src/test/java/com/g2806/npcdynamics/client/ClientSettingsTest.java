/*
 * Tests the client-side NPC settings: the settings keybind that the options mixin adds to the key
 * list, the Mod Menu config entry, the settings screen's toggle buttons and the JSON file they
 * save to, the fallback on a malformed file, and which entities the client draws name tags for.
 * After each test the file is deleted and the settings are reloaded, so every test starts from the
 * defaults.
 */
package com.g2806.npcdynamics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.config.ClientNameTagSettings;
import com.g2806.npcdynamics.client.ui.NPCClientSettingsScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.gui.ModsScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSettingsTest extends GameTestBase {
    /**
     * The JSON file ClientNameTagSettings.init reads and the settings screen writes.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("npc-dynamics-client.json");
    /**
     * Raw key code used both to press the key and to bind the settings mapping to it.
     */
    private static final int KEY_N = 78;

    /** Back to the defaults, as a fresh client start with no file gives them. */
    @AfterEach
    void defaults() throws Exception {
        // Deleting before init means init finds no file, as on a fresh client start.
        Files.deleteIfExists(CONFIG);
        ClientNameTagSettings.init();
    }

    private JsonObject configFile() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    private KeyMapping settingsKey() {
        // Finds the settings mapping by its translation key among all options key mappings; if it
        // isn't there, orElseThrow fails the test.
        return Arrays.stream(client.options.keyMappings)
            .filter(k -> k.getName().equals("key.npc-dynamics.open_settings")).findFirst().orElseThrow();
    }

    @Test
    void boundSettingsKeyOpensTheSettingsScreen() {
        KeyMapping key = settingsKey();
        // The mapping starts unbound, so pressing the key must leave no screen open.
        assertTrue(key.isUnbound());
        client.pressKey(KEY_N);
        tick(3);
        assertNull(client.screen);

        client.options.setKey(key, InputConstants.Type.KEYSYM.getOrCreate(KEY_N));
        // resetMapping rebuilds the key-to-mapping lookup so the new binding is used on the next
        // press.
        KeyMapping.resetMapping();
        client.pressKey(KEY_N);
        tick(3);
        assertScreen(NPCClientSettingsScreen.class, client);

        // Opened by the key with no parent, Done leaves no screen open.
        press(lang("gui.done"));
        assertNull(client.screen);
    }

    @Test
    void modMenuConfigButtonOpensSettingsWithModMenuAsParent() {
        ModsScreen mods = new ModsScreen(null);
        client.setScreen(mods);
        // Mod Menu must list the mod as configurable before its config screen can be opened.
        assertTrue(mods.configurableMods().contains("npc-dynamics"));
        mods.openConfig("npc-dynamics");
        assertScreen(NPCClientSettingsScreen.class, client);

        press(lang("gui.done"));
        // Done returns to the same ModsScreen instance the settings screen was opened from.
        assertSame(mods, client.screen);
    }

    @Test
    void settingsButtonsToggleAndSaveAtOnceAndAreReadBackAtStart() throws Exception {
        // The file already holds enabled name tags before anything is pressed, so the defaults get
        // written when no file exists.
        assertEquals(true, configFile().get("nameTagsEnabled").getAsBoolean());
        client.setScreen(new NPCClientSettingsScreen(null));
        // Button texts are built like the screen builds them: the setting's label key with the
        // translated on or off value as its argument.
        String on = lang("npcdynamics.client_config.name_tags_enabled", Component.translatable("npcdynamics.client_config.toggle.on"));
        String off = lang("npcdynamics.client_config.name_tags_enabled", Component.translatable("npcdynamics.client_config.toggle.off"));
        // Pressing the enabled toggle turns it to off, and pressing the mode button moves it from
        // always to nearby.
        press(on);
        assertTrue(buttons().contains(off));
        press(lang("npcdynamics.client_config.name_tags_mode", Component.translatable("npcdynamics.client_name_tags_mode.always")));
        assertTrue(buttons().contains(lang("npcdynamics.client_config.name_tags_mode", Component.translatable("npcdynamics.client_name_tags_mode.nearby"))));

        // The file is read while the screen is still open, so each press must have saved on its
        // own.
        JsonObject saved = configFile();
        assertFalse(saved.get("nameTagsEnabled").getAsBoolean());
        assertEquals("nearby", saved.get("nameTagMode").getAsString());

        // Reloading from the file shows both saved values are read back at start.
        ClientNameTagSettings.init();
        assertFalse(ClientNameTagSettings.isNameTagsEnabled());
        assertEquals(ClientNameTagSettings.ClientNameTagMode.NEARBY, ClientNameTagSettings.getNameTagMode());
    }

    @Test
    void malformedConfigKeepsTheDefaults() throws Exception {
        // Valid JSON up to an unclosed array, so parsing fails partway and none of the values, not
        // even the readable false, may be applied.
        Files.writeString(CONFIG, "{\"nameTagsEnabled\": false, \"nameTagMode\": [");
        ClientNameTagSettings.init();
        assertTrue(ClientNameTagSettings.isNameTagsEnabled());
        assertEquals(ClientNameTagSettings.ClientNameTagMode.ALWAYS, ClientNameTagSettings.getNameTagMode());
        assertTrue(Files.readString(CONFIG).endsWith("["), "a malformed file is not rewritten");
    }

    @Test
    void namedMannequinTagsFollowTheClientSettingsAndOtherEntitiesKeepVanillaRules() throws Exception {
        // The near mannequin is 3 blocks and the far one 11 blocks from the player, with a
        // motionless zombie 3 blocks on -X.
        Mannequin near = mannequin(3, 0);
        Mannequin far = mannequin(0, 11);
        Zombie zombie = EntityType.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        zombie.teleportTo(origin.getX() - 3, origin.getY() + 1, origin.getZ());
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        for (var named : new net.minecraft.world.entity.LivingEntity[] {near, far, zombie}) {
            named.setCustomName(Component.literal("named"));
            named.setCustomNameVisible(true);
        }
        Mannequin unnamed = mannequin(-2, 2);

        tick(1);
        // With the defaults, every named entity with a visible name gets a tag and the unnamed
        // mannequin gets none.
        assertTrue(client.nameTagsShown().containsAll(java.util.List.of(near, far, zombie)));
        assertFalse(client.nameTagsShown().contains(unnamed));

        // In nearby mode the mannequin 3 blocks away keeps its tag and the one 11 blocks away
        // loses it.
        Files.writeString(CONFIG, "{\"nameTagsEnabled\": true, \"nameTagMode\": \"nearby\"}");
        ClientNameTagSettings.init();
        tick(1);
        assertTrue(client.nameTagsShown().contains(near));
        assertFalse(client.nameTagsShown().contains(far));

        Files.writeString(CONFIG, "{\"nameTagsEnabled\": false}");
        ClientNameTagSettings.init();
        tick(1);
        // With name tags disabled only the zombie's tag is left, so the setting applies to
        // mannequins and not to other entities.
        assertEquals(java.util.List.of(zombie), client.nameTagsShown());
    }
}
