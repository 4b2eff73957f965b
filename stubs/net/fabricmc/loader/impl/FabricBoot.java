// Stand-in for Fabric Loader's game start: runs the mods' main, then client entrypoints, once.
package net.fabricmc.loader.impl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Only the first call runs: all main entrypoints, then all client ones.
 */
public final class FabricBoot {
    private static boolean done;

    public static synchronized void initMods() {
        if (done) {
            return;
        }
        done = true;
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer mod : loader.getEntrypoints("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
    }
}
