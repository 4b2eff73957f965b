/*
 * Holds two client-only name-tag preferences, a master toggle and a visibility mode, in static
 * fields backed by a pretty-printed JSON file in the config directory. Every getter, setter and
 * shouldRenderNameTag calls ensureLoaded first, so the file is read lazily on first use even if
 * init never ran. Each setter writes the whole file back at once. shouldRenderNameTag combines
 * both settings, and in NEARBY mode compares the squared distance from the local player against a
 * 10-block radius.
 */
package com.g2806.npcdynamics.client.config;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.client.ui.NPCClientSettingsScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Persists client-only name-tag preferences for NPC Dynamics.
 *
 * <p>These settings only affect rendering decisions on this client — they do not
 * synchronise any data with the server.  Every client can independently choose
 * which NPC names to see.</p>
 *
 * <p>Settings are stored in {@code config/npc-dynamics-client.json}.</p>
 */
@Environment(EnvType.CLIENT)
public final class ClientNameTagSettings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("npc-dynamics-client.json");
    private static final double NEARBY_RANGE = 10.0;

    /**
     * Set at the start of load, so a failed read still counts as loaded and is not retried on
     * every access.
     */
    private static boolean loaded = false;
    private static boolean nameTagsEnabled = true;
    private static ClientNameTagMode nameTagMode = ClientNameTagMode.ALWAYS;

    private ClientNameTagSettings() {
    }

    // ── Mode enum ─────────────────────────────────────────────────────────────

    public enum ClientNameTagMode {
        /** Always show NPC name tags for all NPCs on this client. */
        ALWAYS("always"),
        /** Hide NPC name tags unless the NPC is within 10 blocks of the local player. */
        NEARBY("nearby");

        private final String key;

        ClientNameTagMode(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * With only two modes, cycling just toggles: ALWAYS goes to NEARBY and NEARBY goes back to
         * ALWAYS.
         */
        public ClientNameTagMode next() {
            return this == ALWAYS ? NEARBY : ALWAYS;
        }

        /**
         * Matching ignores case, so "NEARBY" maps to NEARBY. Any unknown key, such as "far", or a
         * null key falls back to ALWAYS.
         */
        public static ClientNameTagMode fromKey(String key) {
            for (ClientNameTagMode mode : values()) {
                if (mode.key.equalsIgnoreCase(key)) {
                    return mode;
                }
            }
            return ALWAYS;
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static void init() {
        load();
    }

    // ── Getters and setters ───────────────────────────────────────────────────

    public static boolean isNameTagsEnabled() {
        ensureLoaded();
        return nameTagsEnabled;
    }

    public static void setNameTagsEnabled(boolean enabled) {
        ensureLoaded();
        nameTagsEnabled = enabled;
        save();
    }

    public static ClientNameTagMode getNameTagMode() {
        ensureLoaded();
        return nameTagMode;
    }

    /**
     * Advances to the next mode, persists it, and returns the new mode.
     */
    public static ClientNameTagMode cycleNameTagMode() {
        ensureLoaded();
        nameTagMode = nameTagMode.next();
        save();
        return nameTagMode;
    }

    // ── Settings screen ───────────────────────────────────────────────────────

    public static void openSettingsScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen change is queued on the client thread, and the screen open at that moment
        // (possibly null) is handed to the settings screen.
        minecraft.execute(() -> minecraft.setScreen(new NPCClientSettingsScreen(minecraft.screen)));
    }

    // ── Rendering decision ────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the NPC name tag for {@code entity} should be
     * rendered on this client, based on the current visibility mode and master
     * toggle.
     */
    public static boolean shouldRenderNameTag(Entity entity) {
        ensureLoaded();
        // The master toggle overrides the mode: when it is off, no NPC tag renders in either mode.
        if (!nameTagsEnabled) {
            return false;
        }
        return switch (nameTagMode) {
            case ALWAYS -> true;
            case NEARBY -> isEntityNearby(entity);
        };
    }

    private static boolean isEntityNearby(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a local player (for example, outside a world) or without an entity, the NPC
        // counts as not nearby, so NEARBY mode hides the tag.
        if (minecraft.player == null || entity == null) {
            return false;
        }
        // Example: the range squared is 100.0. An NPC 9.9 blocks away (about 98 squared) shows its
        // tag, one 10.1 away (about 102) does not, and exactly 10 is included.
        double rangeSq = NEARBY_RANGE * NEARBY_RANGE;
        return minecraft.player.distanceToSqr(entity) <= rangeSq;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    private static void load() {
        loaded = true;
        // Defaults are reset before reading, so keys missing from the file keep their default
        // values.
        nameTagsEnabled = true;
        nameTagMode = ClientNameTagMode.ALWAYS;
        // On first run the defaults are written out to create the file.
        if (!Files.exists(CONFIG_FILE)) {
            save();
            return;
        }
        try {
            String json = Files.readString(CONFIG_FILE, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("nameTagsEnabled")) {
                nameTagsEnabled = root.get("nameTagsEnabled").getAsBoolean();
            }
            if (root.has("nameTagMode")) {
                nameTagMode = ClientNameTagMode.fromKey(root.get("nameTagMode").getAsString());
            }
        } catch (Exception e) {
            // A malformed file or a wrong value type is only logged, and values parsed before the
            // failure are kept. For example, a valid toggle followed by a bad mode type keeps the
            // toggle and leaves the mode at ALWAYS.
            NPCDynamics.LOGGER.error("Failed to load client name tag settings", e);
        }
    }

    private static void save() {
        JsonObject root = new JsonObject();
        root.addProperty("nameTagsEnabled", nameTagsEnabled);
        root.addProperty("nameTagMode", nameTagMode.key());
        try {
            // Creates the config directory if needed. A write failure only logs, so the in-memory
            // values stay changed but are not persisted.
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save client name tag settings", e);
        }
    }
}
