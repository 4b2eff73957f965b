package com.g2806.npcdynamics.client;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.client.config.ClientNameTagSettings;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Registers client-side keybindings and listens for key presses.
 *
 * <p>The settings keybind is unbound by default and opens the settings screen
 * when pressed.</p>
 */
@Environment(EnvType.CLIENT)
public final class NPCClientKeybinds {

    private static final KeyMapping.Category CATEGORY =
        KeyMapping.Category.register(Identifier.fromNamespaceAndPath(NPCDynamics.MOD_ID, "main"));

    /**
     * UNKNOWN as the key code leaves the mapping unbound until the player assigns a key.
     */
    private static final KeyMapping OPEN_SETTINGS = new KeyMapping(
        "key.npc-dynamics.open_settings",
        InputConstants.Type.KEYSYM,
        InputConstants.UNKNOWN.getValue(),
        CATEGORY
    );

    private NPCClientKeybinds() {
    }

    public static void init() {
        // Drains every queued click each tick, so several presses between two ticks each open the
        // screen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (OPEN_SETTINGS.consumeClick()) {
                ClientNameTagSettings.openSettingsScreen();
            }
        });
    }

    /**
     * Adds the NPC Dynamics keybind to the given key mapping array exactly once.
     */
    public static KeyMapping[] appendTo(KeyMapping[] keyMappings) {
        // Matches either the same instance or the same translation key, so repeated calls return
        // the array unchanged instead of adding a duplicate.
        for (KeyMapping keyMapping : keyMappings) {
            if (keyMapping == OPEN_SETTINGS || keyMapping.getName().equals(OPEN_SETTINGS.getName())) {
                return keyMappings;
            }
        }

        KeyMapping[] expanded = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        expanded[keyMappings.length] = OPEN_SETTINGS;
        // Rebuilds the key lookup so the newly appended mapping actually receives key input.
        KeyMapping.resetMapping();
        return expanded;
    }
}
