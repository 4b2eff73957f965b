// Stand-in for the game's start and main loop: boots the mods, starts the integrated server, joins the client's player and ticks server and client.
package net.fabricmc.loader.impl.game;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class IntegratedGame {
    /** The world's name, a setting: system property {@code game.levelName}. */
    public static final String LEVEL_NAME = System.getProperty("game.levelName", "world");
    private static IntegratedGame instance;
    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    public final ServerPlayer player;
    private final Map<ServerLevel, ClientLevel> clientLevels = new HashMap<>();

    private IntegratedGame() {
        FabricBoot.initMods();
        server = new MinecraftServer(FabricLoader.getInstance().getGameDir(), LEVEL_NAME);
        server.start();
        client.start();
        player = joinPlayer("Player");
        client.player = player;
        syncClientLevel();
    }

    /** Boots once per JVM and returns the running game. */
    public static synchronized IntegratedGame get() {
        if (instance == null) {
            instance = new IntegratedGame();
        }
        return instance;
    }

    /** A player joins the server (one without this process's client, unless it is the first). */
    public ServerPlayer joinPlayer(String name) {
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), name);
        server.getPlayerList().placeNewPlayer(joined);
        return joined;
    }

    public ClientLevel clientLevel(ServerLevel level) {
        return clientLevels.computeIfAbsent(level, ClientLevel::new);
    }

    private void syncClientLevel() {
        client.level = clientLevel(player.level());
    }

    /** One game tick: the server, then the client. */
    public void tick() {
        server.tickServer();
        syncClientLevel();
        client.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** The server stops and starts again on the same world, which stays in memory as a saved world would. */
    public void restart() {
        server.stop();
        server.start();
    }
}
