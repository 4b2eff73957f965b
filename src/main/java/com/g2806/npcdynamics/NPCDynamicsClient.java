package com.g2806.npcdynamics;

import com.g2806.npcdynamics.client.NPCClientKeybinds;
import com.g2806.npcdynamics.client.config.ClientNameTagSettings;
import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entry point for NPC Dynamics.
 *
 * <p>Only client-safe logic belongs here.  All server-side initialisers remain
 * in {@link NPCDynamics#onInitialize}.
 */
public class NPCDynamicsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Settings are loaded here, before the keybind can open the settings screen and before any
        // NPC name tag is rendered.
        ClientNameTagSettings.init();
        NPCClientKeybinds.init();
        // Receive S2C menu payloads, send C2S menu actions
        NPCMenuClientNetworking.init();
    }
}
