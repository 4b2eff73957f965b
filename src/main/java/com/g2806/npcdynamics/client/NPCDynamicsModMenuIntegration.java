package com.g2806.npcdynamics.client;

import com.g2806.npcdynamics.client.ui.NPCClientSettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side Mod Menu integration — registers a settings screen factory that
 * Mod Menu can use to optionally show a configuration button.
 */
@Environment(EnvType.CLIENT)
public class NPCDynamicsModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The factory receives the current screen as the parent, the same way openSettingsScreen
        // passes minecraft.screen.
        return NPCClientSettingsScreen::new;
    }
}
