/*
 * Tracks a name tag mode for each mannequin in a concurrent map keyed by entity UUID. The modes
 * are persisted in a per-world text file under the server directory. init hooks server start to
 * load the file, server stop to save and then clear it, and the end of every tick to refresh
 * visibility. cycleMode and remove rewrite the file at once while a server is active. Every fifth
 * tick, mannequins inside a box around each level's players have their name visibility set from
 * their mode.
 */
package com.g2806.npcdynamics.mannequin;

import com.g2806.npcdynamics.NPCDynamics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NameTagVisibilitySystem {
    /**
     * Modes cycle from ALWAYS to NEARBY to HIDDEN and back; each key is the text stored in the
     * file.
     */
    public enum NameTagMode {
        ALWAYS("always"),
        NEARBY("nearby"),
        HIDDEN("hidden");

        private final String key;

        NameTagMode(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public NameTagMode next() {
            return switch (this) {
                case ALWAYS -> NEARBY;
                case NEARBY -> HIDDEN;
                case HIDDEN -> ALWAYS;
            };
        }

        /**
         * Matching ignores case, and an unknown or null key falls back to ALWAYS, so a damaged
         * mode field still yields an entry.
         */
        public static NameTagMode fromKey(String key) {
            for (NameTagMode mode : values()) {
                if (mode.key.equalsIgnoreCase(key)) {
                    return mode;
                }
            }
            return ALWAYS;
        }
    }

    /**
     * A UUID with no entry counts as ALWAYS.
     */
    private static final Map<UUID, NameTagMode> MODES = new ConcurrentHashMap<>();
    private static final String STORAGE_FILE = "npcdynamics_nametags.dat";
    /**
     * Distance in blocks for NEARBY mode; it is compared squared, so 10.0 becomes 100.0.
     */
    private static final double NEARBY_RANGE = 10.0;
    /**
     * Refresh runs only on ticks whose count is a multiple of this; for example, tick 10 runs and
     * tick 11 returns at once.
     */
    private static final int TICK_INTERVAL = 5;
    /**
     * Set only while a server is running, so mode changes can be saved at once; while it is null,
     * changes stay in memory only.
     */
    private static MinecraftServer activeServer;

    private NameTagVisibilitySystem() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadModes(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Saving must come before clearing, or the file would be written empty.
            saveModes(server);
            MODES.clear();
            activeServer = null;
        });

        ServerTickEvents.END_SERVER_TICK.register(NameTagVisibilitySystem::tick);
    }

    public static NameTagMode getMode(UUID mannequinId) {
        return MODES.getOrDefault(mannequinId, NameTagMode.ALWAYS);
    }

    public static NameTagMode cycleMode(UUID mannequinId) {
        // The next mode follows the current one, which defaults to ALWAYS, so a mannequin with no
        // entry moves to NEARBY on its first cycle.
        NameTagMode next = getMode(mannequinId).next();
        MODES.put(mannequinId, next);
        if (activeServer != null) {
            // The whole file is rewritten on every change.
            saveModes(activeServer);
        }
        return next;
    }

    public static void remove(UUID mannequinId) {
        if (mannequinId == null) {
            return;
        }

        MODES.remove(mannequinId);
        if (activeServer != null) {
            saveModes(activeServer);
        }
    }

    public static void apply(ServerLevel world, LivingEntity mannequin) {
        // Null inputs and non-mannequins return without any change.
        if (world == null || mannequin == null || !MannequinUtil.isMannequin(mannequin)) {
            return;
        }

        mannequin.setCustomNameVisible(shouldShow(world, mannequin, getMode(mannequin.getUUID())));
    }

    private static void tick(MinecraftServer server) {
        long gameTick = server.getTickCount();
        if (gameTick % TICK_INTERVAL != 0L) {
            return;
        }

        for (ServerLevel world : server.getAllLevels()) {
            AABB region = gatherPlayerRegion(world);
            // A level with no players has no region and is skipped, so its mannequins keep their
            // last visibility.
            if (region == null) {
                continue;
            }


            // Only mannequins inside the combined player box are refreshed; those farther out keep
            // their last setting until a player comes near.
            for (LivingEntity mannequin : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                region,
                MannequinUtil::isMannequin
            )) {
                apply(world, mannequin);
            }
        }
    }

    private static boolean shouldShow(ServerLevel world, LivingEntity mannequin, NameTagMode mode) {
        return switch (mode) {
            case ALWAYS -> true;
            case NEARBY -> isAnyPlayerNearby(world, mannequin, NEARBY_RANGE);
            case HIDDEN -> false;
        };
    }

    private static boolean isAnyPlayerNearby(ServerLevel world, LivingEntity mannequin, double range) {
        // Comparing squared distances avoids a square root; a player 8 blocks away gives 64, which
        // is within 100.
        double maxDistanceSq = range * range;
        for (ServerPlayer player : world.players()) {
            if (player.distanceToSqr(mannequin) <= maxDistanceSq) {
                return true;
            }
        }
        return false;
    }

    private static AABB gatherPlayerRegion(ServerLevel world) {
        AABB region = null;
        for (ServerPlayer player : world.players()) {
            Vec3 pos = player.position();
            // Each player adds a box reaching 128 blocks each way horizontally and 64 vertically.
            AABB box = new AABB(
                pos.x - 128.0D,
                pos.y - 64.0D,
                pos.z - 128.0D,
                pos.x + 128.0D,
                pos.y + 64.0D,
                pos.z + 128.0D
            );
            // minmax grows the region to the smallest box holding both, so two distant players
            // give one large box that also covers the space between them.
            region = region == null ? box : region.minmax(box);
        }
        return region;
    }

    private static void loadModes(MinecraftServer server) {
        MODES.clear();
        Path file = getStorageFile(server);
        if (!Files.exists(file)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                // A limit of -1 keeps an empty trailing field, so "uuid|" splits into two parts
                // and loads as ALWAYS instead of being skipped.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length != 2) {
                    continue;
                }

                try {
                    MODES.put(UUID.fromString(parts[0]), NameTagMode.fromKey(parts[1]));
                } catch (IllegalArgumentException ignored) {
                    NPCDynamics.LOGGER.warn("Skipping invalid name tag entry: {}", trimmed);
                }
            }
        } catch (IOException e) {
            // If reading fails partway, the entries already read stay in the map.
            NPCDynamics.LOGGER.error("Failed to load name tag visibility modes", e);
        }
    }

    private static void saveModes(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            // If the directories cannot be created, nothing is written and the old file is left as
            // it was.
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to create name tag directory", e);
            return;
        }

        // Opening the writer truncates the existing file, so after a successful write the file
        // holds exactly the current map, one "uuid|key" per line.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<UUID, NameTagMode> entry : MODES.entrySet()) {
                writer.write(entry.getKey() + "|" + entry.getValue().key());
                writer.newLine();
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save name tag visibility modes", e);
        }
    }

    private static Path getStorageFile(MinecraftServer server) {
        // The file lives at npcdynamics/<level name>/npcdynamics_nametags.dat under the server
        // directory.
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory()
            .resolve("npcdynamics")
            .resolve(levelName)
            .resolve(STORAGE_FILE);
    }

    private static String sanitizeLevelName(String levelName) {
        if (levelName == null || levelName.isBlank()) {
            return "world";
        }
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore; for example, "My World!" becomes "My_World_", and a blank or null name uses
        // "world".
        return levelName.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
