/*
 * Keeps a saved idle mode and an unsaved movement state for each mannequin, and every fourth
 * server tick steers the mannequins that qualify and are near players. The server hooks load the
 * mode table when the server starts, run the tick loop, and on stop save the table and wipe both
 * maps. Each tick builds a box around each level's players, collects the mannequins that pass
 * isPersistentIdleTarget, and hands them to tickMannequin. That method either damps their motion
 * or walks them toward a random point near an anchor, which is their home or the first position
 * seen. Other code changes modes and anchors through the public methods, and each mode change or
 * removal rewrites the file at once.
 */
package com.g2806.npcdynamics.mannequin.behavior;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.follow.movement.FollowMovement;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.MannequinUtil;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps persistent mannequins that aren't following anyone close to an anchor
 * (their home, or the spot they were left at). Each mannequin carries a
 * simple player-facing mode, saved per world:
 *    • STAY — the mannequin holds still near its anchor.
 *    • FREE — the mannequin wanders within a few blocks of its anchor,
 *      pausing for a moment before picking a new spot.
 * At night they stop wandering and hold still; straying too far from the
 * anchor sends them back towards it.
 */
public final class PersistentIdleSystem {
    /**
     * Saved to disk; an id with no entry counts as FREE.
     */
    private static final Map<UUID, IdleMode> MODES = new ConcurrentHashMap<>();
    /**
     * Movement state held only in memory, never written to the file, so anchors and targets start
     * over after a restart or clearTransientState.
     */
    private static final Map<UUID, IdleState> STATES = new ConcurrentHashMap<>();
    private static final String STORAGE_FILE = "npcdynamics_idle.dat";

    /**
     * Both the tick filter and the pause and retarget deadlines work in game ticks, so deadlines
     * are only checked every 4 ticks.
     */
    private static final int TICK_INTERVAL = 4;
    private static final int RETARGET_MIN_TICKS = 60;
    private static final int RETARGET_MAX_TICKS = 140;
    private static final int PAUSE_MIN_TICKS = 20;
    private static final int PAUSE_MAX_TICKS = 60;
    /**
     * Used when the mannequin has any home, even one in another dimension, or else
     * LOCAL_ROAM_RADIUS; both must stay above the 1.5 minimum distance in pickTarget.
     */
    private static final double HOME_ROAM_RADIUS = 6.0;
    private static final double LOCAL_ROAM_RADIUS = 4.0;
    /**
     * Beyond this distance the mannequin is sent straight back to the anchor, skipping any pause.
     */
    private static final double ANCHOR_LEASH = 9.0;

    /**
     * Set only between server start and stop; mode changes are written to disk only while it is
     * non-null.
     */
    private static MinecraftServer activeServer;

    public enum IdleMode {
        STAY("stay"),
        FREE("free");

        private final String key;

        IdleMode(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public IdleMode next() {
            return this == STAY ? FREE : STAY;
        }

        /**
         * Matching ignores case, so "STAY" gives STAY, while an unknown or empty key falls back to
         * FREE.
         */
        public static IdleMode fromKey(String key) {
            for (IdleMode mode : values()) {
                if (mode.key.equalsIgnoreCase(key)) {
                    return mode;
                }
            }
            return FREE;
        }
    }

    /**
     * A null target means no walk is in progress; both tick fields are absolute server tick
     * counts.
     */
    private static final class IdleState {
        Vec3 anchor;
        Vec3 target;
        long nextTargetTick;
        long pauseUntilTick;
    }

    private PersistentIdleSystem() {
    }

    /**
     * Must be called once at startup, since each call registers the three hooks again.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadModes(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            saveModes(server);
            MODES.clear();
            STATES.clear();
            activeServer = null;
        });

        ServerTickEvents.END_SERVER_TICK.register(PersistentIdleSystem::tick);
    }

    public static IdleMode getMode(UUID mannequinId) {
        return MODES.getOrDefault(mannequinId, IdleMode.FREE);
    }

    /**
     * Toggles between the two modes and saves at once; switching to STAY drops any walk target so
     * no stale point is resumed.
     */
    public static IdleMode cycleMode(UUID mannequinId) {
        IdleMode next = getMode(mannequinId).next();
        MODES.put(mannequinId, next);
        if (next == IdleMode.STAY) {
            STATES.computeIfAbsent(mannequinId, ignored -> new IdleState()).target = null;
        }
        if (activeServer != null) {
            saveModes(activeServer);
        }
        return next;
    }

    /**
     * Null arguments are ignored; zeroed deadlines mean the next tick neither pauses nor keeps an
     * old target.
     */
    public static void setAnchor(UUID mannequinId, Vec3 anchor) {
        if (mannequinId == null || anchor == null) {
            return;
        }
        IdleState state = STATES.computeIfAbsent(mannequinId, ignored -> new IdleState());
        state.anchor = anchor;
        state.target = null;
        state.nextTargetTick = 0L;
        state.pauseUntilTick = 0L;
    }

    /**
     * Keeps the saved mode and drops only the anchor and target, so the next tick re-derives the
     * anchor.
     */
    public static void clearTransientState(UUID mannequinId) {
        if (mannequinId == null) {
            return;
        }
        STATES.remove(mannequinId);
    }

    /**
     * Unlike clearTransientState, this also deletes the saved mode and rewrites the file.
     */
    public static void remove(UUID mannequinId) {
        if (mannequinId == null) {
            return;
        }
        MODES.remove(mannequinId);
        STATES.remove(mannequinId);
        if (activeServer != null) {
            saveModes(activeServer);
        }
    }

    private static void tick(MinecraftServer server) {
        long gameTick = server.getTickCount();
        // For example, tick 8 runs and ticks 9 through 11 are skipped.
        if (gameTick % TICK_INTERVAL != 0) {
            return;
        }

        for (ServerLevel world : server.getAllLevels()) {
            AABB region = gatherPlayerRegion(world);
            // A level with no players gives no region and is skipped entirely.
            if (region == null) {
                continue;
            }

            // Only entities inside the players' box are visited, so mannequins far from every
            // player are not moved.
            for (LivingEntity mannequin : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), region, PersistentIdleSystem::isPersistentIdleTarget)) {
                tickMannequin(world, mannequin, gameTick);
            }
        }
    }

    /**
     * Requires a mannequin that is persistent, has no follow target and whose mode is STAY.
     */
    private static boolean isPersistentIdleTarget(LivingEntity entity) {
        if (!MannequinUtil.isMannequin(entity)) {
            return false;
        }
        UUID id = entity.getUUID();
        if (!NaturalSpawnSystem.isPersistent(id)) {
            return false;
        }
        if (FollowAssignments.hasFollowTarget(id)) {
            return false;
        }
        return getMode(id) == IdleMode.STAY;
    }

    /**
     * Anchor resolution runs before the mode check, so even a held mannequin gets an anchor
     * recorded.
     */
    private static void tickMannequin(ServerLevel world, LivingEntity mannequin, long gameTick) {
        UUID id = mannequin.getUUID();
        // Homing and taming keep control of movement, so this tick changes nothing for them.
        if (HomeSystem.isReturning(id) || NaturalSpawnSystem.isTaming(id)) {
            return;
        }

        IdleState state = STATES.computeIfAbsent(id, ignored -> new IdleState());
        state.anchor = resolveAnchor(world, mannequin, id, state);

        // Holding still clears the target, so wandering later starts from a fresh pick.
        if (getMode(id) == IdleMode.STAY || isNight(world)) {
            state.target = null;
            slowDown(mannequin);
            return;
        }

        double roamRadius = resolveRoamRadius(id);
        double distanceFromAnchor = mannequin.position().distanceTo(state.anchor);
        // With the leash at 9, a mannequin 10 blocks out targets the anchor itself.
        if (distanceFromAnchor > ANCHOR_LEASH) {
            state.target = state.anchor;
            state.pauseUntilTick = 0L;
        } else {
            // Pauses are checked only inside the leash.
            if (gameTick < state.pauseUntilTick) {
                slowDown(mannequin);
                return;
            }

            // Picks a new target when there is none, the 60 to 140 tick timer has run out, the
            // target lies beyond the radius plus 0.5 (for instance after the radius drops from 6
            // to 4 when a home goes away), or the mannequin is already within 0.9 of it.
            if (state.target == null || gameTick >= state.nextTargetTick
                    || state.target.distanceTo(state.anchor) > roamRadius + 0.5
                    || mannequin.position().distanceTo(state.target) <= 0.9) {
                state.target = pickTarget(world, state.anchor, roamRadius);
                state.nextTargetTick = gameTick + ThreadLocalRandom.current().nextInt(RETARGET_MIN_TICKS, RETARGET_MAX_TICKS + 1);
            }
        }

        if (state.target == null) {
            slowDown(mannequin);
            return;
        }

        // Moves at speed factor 0.75.
        FollowMovement.moveTowardsPoint(world, mannequin, state.target, 0.75);
        // Arrival within 1.0 starts a random pause of 20 to 60 ticks, since the upper bound of
        // nextInt is exclusive.
        if (mannequin.position().distanceTo(state.target) <= 1.0) {
            state.target = null;
            state.pauseUntilTick = gameTick + ThreadLocalRandom.current().nextInt(PAUSE_MIN_TICKS, PAUSE_MAX_TICKS + 1);
        }
    }

    /**
     * A home in the current dimension always wins; otherwise the stored anchor is kept, or on
     * first sight the mannequin's own position is stored.
     */
    private static Vec3 resolveAnchor(ServerLevel world, LivingEntity mannequin, UUID mannequinId, IdleState state) {
        HomeSystem.HomeAnchor home = HomeSystem.getHome(mannequinId);
        if (home != null && home.dimension().equals(world.dimension())) {
            return home.position();
        }
        if (state.anchor == null) {
            state.anchor = mannequin.position();
        }
        return state.anchor;
    }

    private static double resolveRoamRadius(UUID mannequinId) {
        return HomeSystem.hasHome(mannequinId) ? HOME_ROAM_RADIUS : LOCAL_ROAM_RADIUS;
    }

    /**
     * The distance check is three-dimensional and uses the ground height. From an anchor at
     * (10,64,10) with angle 0 and distance 3, ground two blocks lower gives about 3.6 and is
     * accepted at radius 4. A five-block drop gives about 5.8 and is rejected, and after eight
     * rejections the anchor is returned.
     */
    private static Vec3 pickTarget(ServerLevel world, Vec3 anchor, double radius) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble(0.0, Math.PI * 2.0);
            double distance = random.nextDouble(1.5, radius);
            double targetX = anchor.x + Math.cos(angle) * distance;
            double targetZ = anchor.z + Math.sin(angle) * distance;
            BlockPos probe = BlockPos.containing(targetX, anchor.y, targetZ);
            // Snaps the point to the top motion-blocking surface, ignoring leaves, so targets sit
            // on the ground rather than at the anchor's height.
            BlockPos ground = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe);
            Vec3 candidate = new Vec3(targetX, ground.getY(), targetZ);
            if (candidate.distanceTo(anchor) <= radius + 0.5) {
                return candidate;
            }
        }
        return anchor;
    }

    /**
     * Halves horizontal velocity each call and keeps vertical velocity so gravity still applies;
     * hurtMarked flags the new velocity to be sent to clients.
     */
    private static void slowDown(LivingEntity mannequin) {
        Vec3 current = mannequin.getDeltaMovement();
        mannequin.setSprinting(false);
        mannequin.setDeltaMovement(current.x * 0.5, current.y, current.z * 0.5);
        mannequin.hurtMarked = true;
    }

    private static boolean isNight(ServerLevel world) {
        // Reduced to a 24000-tick day, so a clock of 37000 becomes 13000 and counts as night up to
        // 23000.
        long time = world.getOverworldClockTime() % 24000L;
        return time >= 13000L && time <= 23000L;
    }

    /**
     * Each player adds a box 256 wide and 128 tall; minmax takes the bounding box of all of them,
     * so the space between distant players is scanned too.
     */
    private static AABB gatherPlayerRegion(ServerLevel world) {
        AABB region = null;
        for (ServerPlayer player : world.players()) {
            Vec3 pos = player.position();
            AABB box = new AABB(pos.x - 128.0, pos.y - 64.0, pos.z - 128.0,
                    pos.x + 128.0, pos.y + 64.0, pos.z + 128.0);
            region = region == null ? box : region.minmax(box);
        }
        return region;
    }

    /**
     * Clears the table first so modes from a previous world never carry over; a missing file
     * leaves every mannequin FREE.
     */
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
                // The -1 limit keeps a trailing empty field, so "id|" still has two parts and
                // loads as FREE, while lines with extra separators are skipped.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length != 2) {
                    continue;
                }
                try {
                    // A malformed UUID makes fromString throw IllegalArgumentException, so that
                    // one line is logged and skipped.
                    MODES.put(UUID.fromString(parts[0]), IdleMode.fromKey(parts[1]));
                } catch (IllegalArgumentException ignored) {
                    NPCDynamics.LOGGER.warn("Skipping invalid idle mode entry: {}", trimmed);
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to load idle modes", e);
        }
    }

    private static void saveModes(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to create idle mode directory", e);
            return;
        }
        // Rewrites the whole file as one "uuid|key" line per entry, the format loadModes reads
        // back.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<UUID, IdleMode> entry : MODES.entrySet()) {
                writer.write(entry.getKey() + "|" + entry.getValue().key());
                writer.newLine();
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save idle modes", e);
        }
    }

    /**
     * Stored under the server directory in npcdynamics/<level name>/, so each world keeps its own
     * modes.
     */
    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory().resolve("npcdynamics").resolve(levelName).resolve(STORAGE_FILE);
    }

    private static String sanitizeLevelName(String levelName) {
        if (levelName == null || levelName.isBlank()) {
            return "world";
        }
        // Replaces every character outside the allowed set, so "My World!" becomes "My_World_".
        return levelName.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
