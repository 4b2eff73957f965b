/*
 * Keeps one gender string per NPC UUID in memory and mirrors it to a per-world text file with one
 * `uuid|gender` line per entry. `init` registers server lifecycle hooks: the file is loaded when
 * the server starts and written back when it stops, after which memory is cleared. While a server
 * is active, each `setGender` call rewrites the whole file at once.
 */
package com.g2806.npcdynamics.gender;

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
import net.minecraft.server.MinecraftServer;

public final class GenderSystem {
    private static final String STORAGE_FILE = "npcdynamics_gender.dat";
    /**
     * Shared by every caller; being a `ConcurrentHashMap`, it rejects null keys or values with a
     * `NullPointerException`.
     */
    private static final Map<UUID, String> GENDERS = new ConcurrentHashMap<>();
    /**
     * Non-null only between `SERVER_STARTING` and `SERVER_STOPPED`; outside that window
     * `setGender` changes memory but writes nothing to disk.
     */
    private static MinecraftServer activeServer;

    private GenderSystem() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadGenders(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Saving must come before `clear()`, or the stopped world's file would be overwritten
            // with no entries.
            saveGenders(server);
            GENDERS.clear();
            activeServer = null;
        });
    }

    public static void setGender(UUID npcId, String gender) {
        GENDERS.put(npcId, gender);
        if (activeServer != null) {
            saveGenders(activeServer);
        }
    }

    public static String getGender(UUID npcId) {
        // An NPC with no entry and one explicitly stored as "unknown" look the same here; only
        // `hasGender` tells them apart.
        return GENDERS.getOrDefault(npcId, "unknown");
    }

    public static boolean hasGender(UUID npcId) {
        return GENDERS.containsKey(npcId);
    }

    private static void loadGenders(MinecraftServer server) {
        Path file = getStorageFile(server);
        // Clearing first means a missing or unreadable file leaves the map empty rather than
        // holding another world's data.
        GENDERS.clear();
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
                // The -1 limit keeps trailing empty fields, so "id|" yields ["id", ""] and is then
                // dropped by the empty check; extra fields such as "id|female|x" are ignored and
                // "female" is stored.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length < 2) {
                    continue;
                }
                try {
                    // A malformed UUID throws `IllegalArgumentException`, and the line is skipped
                    // without logging.
                    UUID id = UUID.fromString(parts[0]);
                    String gender = parts[1];
                    if (!gender.isEmpty()) {
                        GENDERS.put(id, gender);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to load gender data", e);
        }
    }

    private static void saveGenders(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (Map.Entry<UUID, String> entry : GENDERS.entrySet()) {
                    writer.write(entry.getKey() + "|" + entry.getValue());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save gender data", e);
        }
    }

    private static Path getStorageFile(MinecraftServer server) {
        // The file sits under `npcdynamics/<level>/` in the server directory; a level named "My
        // World!" becomes "My_World_".
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory()
                .resolve("npcdynamics")
                .resolve(levelName)
                .resolve(STORAGE_FILE);
    }

    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        // Null or blank names fall back to "default"; each character outside letters, digits, '.',
        // '_' and '-' becomes '_'.
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
