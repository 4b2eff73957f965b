/*
 * Opens the custom spawn screen for a given block position, queuing the screen switch on the
 * client thread via Minecraft.execute so callers on other threads can use it.
 */
package com.g2806.npcdynamics.client;

import com.g2806.npcdynamics.client.ui.CustomSpawnScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

@Environment(EnvType.CLIENT)
public final class ClientScreenBridge {

    private ClientScreenBridge() {
    }

    public static void openCustomSpawnScreen(BlockPos spawnPos) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new CustomSpawnScreen(spawnPos)));
    }
}
