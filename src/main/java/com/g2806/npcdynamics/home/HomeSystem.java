/*
 * Records a home anchor (dimension, position, yaw, pitch) for each mannequin UUID and steers
 * mannequins back to it on request. `beginReturn` queues a return task, and each `tick` call walks
 * the queue. It drops tasks whose home, home world or entity is gone, or whose entity is in
 * another dimension; the rest are moved one step by `driveTowardsHome` until they arrive. Homes
 * are stored as pipe-separated lines in a per-world file. That file is loaded on server start and
 * rewritten on stop and after each `setHome` or successful `clearHome`. Active returns are kept
 * only in memory.
 */
package com.g2806.npcdynamics.home;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.EntityLookup;
import com.g2806.npcdynamics.follow.FollowConstants;
import com.g2806.npcdynamics.follow.movement.PathingHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HomeSystem {
    /**
     * Persistent map; it is also the source each return task reads its target from on every tick.
     */
    private static final Map<UUID, HomeAnchor> HOMES = new ConcurrentHashMap<>();
    /**
     * In-memory only, so returns in progress are lost when the server stops.
     */
    private static final Map<UUID, ReturnTask> ACTIVE_RETURNS = new ConcurrentHashMap<>();

    /**
     * Once the mannequin is within 0.6 blocks of home, it is snapped exactly onto the anchor.
     */
    private static final double DEFAULT_STOP_DISTANCE = 0.6D;
    private static final double DEFAULT_WALK_SPEED = 0.26D;
    /**
     * Velocity in blocks per tick used while in water; lava uses a separate, slower 0.12.
     */
    private static final double SWIM_SPEED = 0.18D;

    private static final String STORAGE_FILE = "npcdynamics_homes.dat";
    private static MinecraftServer activeServer;

    private HomeSystem() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadHomes(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            saveHomes(server);
            HOMES.clear();
            ACTIVE_RETURNS.clear();
            activeServer = null;
        });
    }

    public static void setHome(UUID mannequinId, ServerLevel world, Vec3 pos, float yaw, float pitch) {
        // Replaces any earlier anchor for this mannequin.
        HOMES.put(mannequinId, new HomeAnchor(world.dimension(), pos, yaw, pitch));
        // A running task reads `HOMES` each tick, so without this removal it would silently
        // retarget to the new anchor; instead the mannequin stops.
        ACTIVE_RETURNS.remove(mannequinId);
        if (activeServer != null) {
            saveHomes(activeServer);
        }
    }

    public static boolean hasHome(UUID mannequinId) {
        return HOMES.containsKey(mannequinId);
    }

    public static HomeAnchor getHome(UUID mannequinId) {
        return HOMES.get(mannequinId);
    }

    public static boolean clearHome(UUID mannequinId) {
        // The return is cancelled even when no home existed, but the file is saved only if
        // something was actually removed.
        ACTIVE_RETURNS.remove(mannequinId);
        boolean removed = HOMES.remove(mannequinId) != null;
        if (removed && activeServer != null) {
            saveHomes(activeServer);
        }
        return removed;
    }

    public static boolean beginReturn(UUID mannequinId) {
        if (!HOMES.containsKey(mannequinId)) {
            return false;
        }
        // Calling this again while returning replaces the task with fresh default settings.
        ACTIVE_RETURNS.put(mannequinId, new ReturnTask(DEFAULT_STOP_DISTANCE, DEFAULT_WALK_SPEED));
        return true;
    }

    public static void cancelReturn(UUID mannequinId) {
        ACTIVE_RETURNS.remove(mannequinId);
    }

    public static boolean isReturning(UUID mannequinId) {
        return ACTIVE_RETURNS.containsKey(mannequinId);
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE_RETURNS.isEmpty()) {
            return;
        }

        // The concurrent map's iterator does not throw if returns are begun or cancelled during
        // the loop, and `iterator.remove()` deletes from the map itself.
        Iterator<Map.Entry<UUID, ReturnTask>> iterator = ACTIVE_RETURNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ReturnTask> entry = iterator.next();
            UUID mannequinId = entry.getKey();
            HomeAnchor home = HOMES.get(mannequinId);
            if (home == null) {
                iterator.remove();
                continue;
            }

            // The home's dimension may not be loaded on this server, in which case the task is
            // abandoned.
            ServerLevel homeWorld = server.getLevel(home.dimension());
            if (homeWorld == null) {
                iterator.remove();
                continue;
            }

            // The task is dropped if the lookup yields nothing or an entity that has already been
            // removed.
            EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
            if (found == null || found.entity() == null || found.entity().isRemoved()) {
                iterator.remove();
                continue;
            }

            if (!found.world().dimension().equals(home.dimension())) {
                // Cross-dimension travel is not tracked; the return is dropped.
                iterator.remove();
                continue;
            }

            boolean arrived = driveTowardsHome(found.world(), found.entity(), home, entry.getValue());
            if (arrived) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves the mannequin by one step and returns true only on the snap branch; every other path
     * returns false so the task stays queued.
     */
    private static boolean driveTowardsHome(ServerLevel world, LivingEntity mannequin, HomeAnchor home, ReturnTask task) {
        Vec3 target = home.position();
        Vec3 currentPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());

        Vec3 diff = target.subtract(currentPos);
        double dist = diff.length();
        // Snap step: teleport, apply the home yaw to body and head, and damp velocity to 20%, e.g.
        // (0.3, 0, -0.1) becomes (0.06, 0, -0.02); setting `hurtMarked` sends the new velocity to
        // clients.
        if (dist <= task.stopDistance()) {
            mannequin.teleportTo(target.x, target.y, target.z);
            mannequin.setYRot(home.yaw());
            mannequin.setYBodyRot(home.yaw());
            mannequin.setYHeadRot(home.yaw());
            mannequin.setXRot(home.pitch());
            Vec3 vel = mannequin.getDeltaMovement();
            mannequin.setDeltaMovement(vel.x * 0.2, vel.y * 0.2, vel.z * 0.2);
            mannequin.hurtMarked = true;
            return true;
        }

        // Rotate toward destination
        float yaw = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0D);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        // Pitch is negative when the target is higher: diff.y = 1 with horiz = 1 gives -45°. The
        // 1e-6 floor makes a point straight above come out near -90°, which is then clamped to the
        // head pitch limit.
        float pitch = (float) -Math.toDegrees(Math.atan2(diff.y, Math.max(1.0e-6D, horiz)));
        mannequin.setXRot(Mth.clamp(pitch, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));

                // Special handling for water and safe lava traversal (mannequin fireproof)
                boolean mannequinInWater = mannequin.isInWater() || mannequin.isUnderWater() || mannequin.isSwimming();
                // The water branch runs before the lava and ground branches and returns, so a
                // swimming mannequin never gets the jump impulse.
                if (mannequinInWater) {
                    // Swimming movement: steer toward target and provide modest upward force so mannequin rises
                    Vec3 dir3 = diff.lengthSqr() > 1.0e-6D ? diff.normalize() : Vec3.ZERO;
                    // swim speed
                    Vec3 desiredVel = dir3.scale(SWIM_SPEED);
                    // ensure upward bias to counteract sinking
                    double buoyancy = 0.05D; // minimum upward velocity
                    // A target straight below gives dir (0, -1, 0), so y = -0.18, which is raised
                    // to 0.05; this branch therefore never pushes the mannequin downward.
                    desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                    mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
                    mannequin.hurtMarked = true;
                    // set swimming flag for server-side visuals
                    mannequin.setSwimming(true);
                    return false;
                }

                // If in lava and the mannequin is fireproof, perform a limited traversal
                if (mannequin.isInLava()) {
                    // A mannequin without fire resistance or fire immunity falls through to
                    // ordinary walking in lava.
                    boolean fireproof = mannequin.hasEffect(MobEffects.FIRE_RESISTANCE) || mannequin.fireImmune();
                    if (fireproof) {
                        // Treat lava crudely like water but with a smaller speed
                        Vec3 dir3 = diff.lengthSqr() > 1.0e-6D ? diff.normalize() : Vec3.ZERO;
                        Vec3 desiredVel = dir3.scale(0.12D);
                        double buoyancy = 0.06D;
                        desiredVel = new Vec3(desiredVel.x, Math.max(desiredVel.y, buoyancy), desiredVel.z);
                        mannequin.setDeltaMovement(desiredVel.x, desiredVel.y, desiredVel.z);
                        mannequin.hurtMarked = true;
                        return false;
                    }
                }

                Vec3 planar = new Vec3(diff.x, 0.0D, diff.z);
                // When home is almost straight above or below (horizontal offset under 0.001
                // blocks), no move is made, and because dist still exceeds the stop distance the
                // task stays queued.
                Vec3 dir = planar.lengthSqr() > 1.0e-6D ? planar.normalize() : Vec3.ZERO;
                if (dir.lengthSqr() < 1.0e-6D) {
                    return false;
                }

                if (mannequin.onGround()) {
                    boolean obstacleAhead = PathingHelper.isObstacleAhead(world, currentPos, dir);
                    boolean targetAbove = target.y - currentPos.y > 0.55D;
                    if (obstacleAhead || targetAbove) {
                        // A 0.55 upward impulse is added only while on the ground, when the helper
                        // reports an obstacle ahead or the home is more than 0.55 blocks higher.
                        mannequin.addDeltaMovement(new Vec3(0.0D, 0.55D, 0.0D));
                    }
                }

                // Read after the jump impulse, so the impulse survives in `currentVel.y` while
                // only the horizontal parts are replaced.
                Vec3 currentVel = mannequin.getDeltaMovement();
                Vec3 desired = dir.scale(task.walkSpeed());
                mannequin.setDeltaMovement(desired.x, currentVel.y, desired.z);
                mannequin.hurtMarked = true;
        return false;
    }

    /**
     * Holds only movement tuning; the target comes from `HOMES` on each tick.
     */
    private record ReturnTask(double stopDistance, double walkSpeed) {
    }

    public record HomeAnchor(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch) {
    }

    private static void loadHomes(MinecraftServer server) {
        Path file = getStorageFile(server);
        HOMES.clear();
        if (!Files.exists(file)) {
            return;
        }
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                    // Expected layout is `uuid|dimension|x|y|z|yaw|pitch`; lines with fewer than 7
                    // fields are skipped, and extra fields are ignored.
                    String[] parts = trimmed.split("\\|", -1);
                    if (parts.length < 7) continue;
                    // `NumberFormatException` is a subclass of `IllegalArgumentException`, so a
                    // bad UUID, number or dimension key skips only that line.
                    try {
                        UUID id = UUID.fromString(parts[0]);
                        Identifier dimId = Identifier.tryParse(parts[1]);
                        if (dimId == null) continue;
                        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimId);
                        double x = Double.parseDouble(parts[2]);
                        double y = Double.parseDouble(parts[3]);
                        double z = Double.parseDouble(parts[4]);
                        float yaw = Float.parseFloat(parts[5]);
                        float pitch = Float.parseFloat(parts[6]);
                        HOMES.put(id, new HomeAnchor(dim, new Vec3(x, y, z), yaw, pitch));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (IOException e) {
                NPCDynamics.LOGGER.error("Failed to load mannequin homes", e);
            }
    }

    private static void saveHomes(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (Map.Entry<UUID, HomeAnchor> entry : HOMES.entrySet()) {
                    HomeAnchor h = entry.getValue();
                    // Numbers are written with Java's default `toString`, which `parseDouble` and
                    // `parseFloat` read back exactly, so values round-trip without loss.
                    writer.write(entry.getKey() + "|" + h.dimension().identifier().toString() + "|"
                            + h.position().x + "|" + h.position().y + "|" + h.position().z + "|" + h.yaw() + "|" + h.pitch());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save mannequin homes", e);
        }
    }

    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        // Shares the same `npcdynamics/<level>/` folder as the gender store but uses its own file
        // name.
        return server.getServerDirectory().resolve("npcdynamics").resolve(levelName).resolve(STORAGE_FILE);
    }

    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        // Null or blank level names become "default"; each other character outside
        // `[a-zA-Z0-9._-]` becomes '_'.
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
