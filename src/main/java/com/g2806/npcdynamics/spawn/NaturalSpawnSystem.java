/*
 * Keeps at most one naturally spawned Steve-skinned and one Alex-skinned mannequin in the
 * overworld, plus any ids registered as summoned, and discards them once no player is near. A
 * server tick handler drives both the spawn and despawn checks from one shared counter. Static
 * sets record which NPCs have become persistent and which mannequin owns which companion wolf, and
 * this state is saved to a per-world text file on server stop and read back on server start. Bone
 * taming of wild wolves is a small per-mannequin state machine that other code must drive by
 * calling tryTameNearbyWolf to start it and then tickTaming once per tick.
 */
package com.g2806.npcdynamics.spawn;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.MannequinSpawnItem;
import com.g2806.npcdynamics.mannequin.NameTagVisibilitySystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Manages natural spawning of Steve and Alex mannequin NPCs in the overworld.
 *
 * <p>Every {@value SPAWN_CHECK_INTERVAL} ticks the system checks whether one
 * Steve and one Alex are present; if not, one is spawned near a random player.
 * NPCs with no player within {@value DESPAWN_RANGE} blocks are de-spawned.
 * NPCs marked as "persistent" are no longer treated as natural and are never
 * despawned by this system.</p>
 */
public final class NaturalSpawnSystem {
    /**
     * Because 600 is a multiple of 200, every spawn check tick is also a despawn check tick, and
     * despawning runs first, so a slot freed by despawning can be refilled in that same tick.
     */
    private static final int SPAWN_CHECK_INTERVAL = 600;
    /**
     * Spawn distances are horizontal block distances from the chosen player; height comes from the
     * heightmap instead.
     */
    private static final int SPAWN_MIN_DISTANCE = 24;
    private static final int SPAWN_MAX_DISTANCE = 64;
    /**
     * Compared as a squared distance, 128 * 128 = 16384, so no square root is needed per player.
     */
    private static final int DESPAWN_RANGE = 128;
    private static final int DESPAWN_CHECK_INTERVAL = 200;

    private static final Identifier STEVE_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");
    private static final Identifier ALEX_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/slim/alex");

    private static final String STORAGE_FILE = "npcdynamics_natural_spawns.dat";

    /**
     * Each slot holds the UUID of the one live natural Steve or Alex, or null when the slot is
     * free and may be filled at the next spawn check.
     */
    private static volatile UUID naturalSteve = null;
    private static volatile UUID naturalAlex = null;
    /**
     * Persistent ids are never despawned here, and isNatural gives false for them even if they are
     * still in a slot or in SUMMONED.
     */
    private static final Set<UUID> PERSISTENT = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SUMMONED = ConcurrentHashMap.newKeySet();

    /**
     * Maps a mannequin UUID to its companion wolf UUID; as the mannequin is the key, each
     * mannequin has at most one companion.
     */
    private static final Map<UUID, UUID> COMPANION_WOLVES = new ConcurrentHashMap<>();
    /**
     * Holds one entry per mannequin while it is taming a wolf; an entry blocks new taming attempts
     * by the same mannequin until tickTaming removes it.
     */
    private static final Map<UUID, TamingState> TAMING_IN_PROGRESS = new ConcurrentHashMap<>();

    private static final int WOLF_SPAWN_CHANCE = 25;

    private static final int TAMING_LOOK_DURATION = 30;
    private static final int TAMING_HEART_DURATION = 20;

    /**
     * Set on server start and cleared on stop, so onDeath and tickTaming can reach the server
     * without a parameter; both check it for null first.
     */
    private static MinecraftServer activeServer;

    /**
     * Per-taming state: ticksRemaining first counts down the 30-tick look phase, then, once tamed
     * is true, it is reset to count the 20-tick heart phase.
     */
    private static final class TamingState {
        final UUID wolfId;
        final ItemStack previousMainHand;
        final boolean wasCrouching;
        int ticksRemaining;
        boolean tamed;

        TamingState(UUID wolfId, ItemStack previousMainHand, boolean wasCrouching) {
            this.wolfId = wolfId;
            // A copy is kept so that later changes to the stack the mannequin was holding cannot
            // alter the item restored afterwards.
            this.previousMainHand = previousMainHand.copy();
            this.wasCrouching = wasCrouching;
            this.ticksRemaining = TAMING_LOOK_DURATION;
            this.tamed = false;
        }
    }

    private static long tickCounter = 0L;

    private NaturalSpawnSystem() {
    }

    /**
     * Registers the lifecycle and tick handlers; it must run once, since each call adds another
     * handler of each kind.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            tickCounter = 0L;
            // Loading on start replaces any slots left in memory, so the natural NPCs from the
            // last session keep their slots.
            load(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Save runs before the static state is cleared, otherwise the file would be written
            // empty.
            save(server);
            naturalSteve = null;
            naturalAlex = null;
            PERSISTENT.clear();
            SUMMONED.clear();
            COMPANION_WOLVES.clear();
            activeServer = null;
            tickCounter = 0L;
        });
        ServerTickEvents.END_SERVER_TICK.register(NaturalSpawnSystem::tick);
    }

    /**
     * Freeing the slot lets another natural Steve or Alex spawn at the next spawn check, while
     * this NPC stays in the world for good.
     */
    public static void markPersistent(UUID npcId) {
        if (npcId == null) return;
        PERSISTENT.add(npcId);
        freeNaturalSlot(npcId);
        AmbientBehaviorSystem.remove(npcId);
    }

    public static boolean isPersistent(UUID npcId) {
        return PERSISTENT.contains(npcId);
    }

    public static boolean isNatural(UUID npcId) {
        if (npcId == null) return false;
        if (PERSISTENT.contains(npcId)) return false;
        return npcId.equals(naturalSteve) || npcId.equals(naturalAlex) || SUMMONED.contains(npcId);
    }

    public static void registerAsSummoned(UUID npcId) {
        if (npcId != null) {
            SUMMONED.add(npcId);
        }
    }

    /**
     * Same effect as markPersistent: a reskinned NPC leaves its natural slot and is kept from then
     * on.
     */
    public static void onReskinned(UUID npcId) {
        if (npcId == null) return;
        freeNaturalSlot(npcId);
        AmbientBehaviorSystem.remove(npcId);
        PERSISTENT.add(npcId);
    }

    /**
     * Clears every per-entity table for the dead entity, then untames rather than discards its
     * wolf, so the wolf stays in the world as a wild one.
     */
    public static void onDeath(LivingEntity entity) {
        UUID id = entity.getUUID();
        freeNaturalSlot(id);
        AmbientBehaviorSystem.remove(id);
        PersistentIdleSystem.remove(id);
        NameTagVisibilitySystem.remove(id);
        MinecraftServer server = activeServer;
        if (server != null) {
            untameCompanionWolf(server, id);
        }
        // PERSISTENT.remove returns true only when the id was present, so the death message goes
        // to every online player only for persistent NPCs, never for natural ones.
        if (PERSISTENT.remove(id) && server != null) {
            // The custom name is preferred, so a natural Steve is announced by its translated
            // profile name.
            String name = entity.hasCustomName() ? entity.getCustomName().getString() : entity.getName().getString();
            Component message = Component.translatable("npcdynamics.message.npc_died", name);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(message);
            }
        }
    }

    private static void tick(MinecraftServer server) {
        tickCounter++;

        if (tickCounter % DESPAWN_CHECK_INTERVAL == 0L) {
            tryDespawn(server, naturalSteve, true);
            tryDespawn(server, naturalAlex, false);
            despawnSummoned(server);
        }

        if (tickCounter % SPAWN_CHECK_INTERVAL == 0L) {
            if (naturalSteve == null) {
                trySpawn(server, true);
            }
            if (naturalAlex == null) {
                trySpawn(server, false);
            }
        }
    }

    /**
     * Every early return leaves the slot null, so the next spawn check, 600 ticks later, simply
     * tries again.
     */
    private static void trySpawn(MinecraftServer server, boolean isSteve) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;

        List<ServerPlayer> players = overworld.players();
        if (players.isEmpty()) return;

        // The anchor is a random player in the overworld only; players in other dimensions never
        // attract natural spawns.
        ServerPlayer anchor = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        BlockPos spawnPos = findSpawnPosition(overworld, anchor.blockPosition());
        if (spawnPos == null) return;

        Mannequin mannequin = Mannequin.create(EntityType.MANNEQUIN, overworld);
        if (mannequin == null) return;

        // The 0.5 offsets center the mannequin on the block so it stands on the ground block found
        // below its feet.
        mannequin.teleportTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        float yaw = ThreadLocalRandom.current().nextFloat() * 360.0f;
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        // Setting yaw, body and head rotation to one value keeps them aligned, so the mannequin
        // faces one random direction as a whole.
        mannequin.setYHeadRot(yaw);

        Identifier textureId = isSteve ? STEVE_TEXTURE : ALEX_TEXTURE;
        ResolvableProfile profile = MannequinSpawnItem.buildProfile(textureId);
        if (profile != null) {
            mannequin.setProfile(profile);
        }

        Component name = Component.translatable(isSteve ? "npcdynamics.profile.steve" : "npcdynamics.profile.alex");
        mannequin.setCustomName(name);
        mannequin.setCustomNameVisible(true);
        mannequin.setHideDescription(true);

        // The slot is only claimed after the entity is really added, so a failed add does not
        // block future spawns.
        if (!overworld.addFreshEntity(mannequin)) return;
        mannequin.gameEvent(GameEvent.ENTITY_PLACE);

        GenderSystem.setGender(mannequin.getUUID(), isSteve ? "male" : "female");

        equipRandomGear(mannequin);

        if (isSteve) {
            naturalSteve = mannequin.getUUID();
        } else {
            naturalAlex = mannequin.getUUID();
        }

        // nextInt(100) gives 0 to 99, so values 0 to 24 pass: a 25 percent chance of a companion
        // wolf.
        if (ThreadLocalRandom.current().nextInt(100) < WOLF_SPAWN_CHANCE) {
            trySpawnCompanionWolf(overworld, mannequin);
        }

        NPCDynamics.LOGGER.debug("Naturally spawned {} at {}", isSteve ? "Steve" : "Alex", spawnPos);
    }

    /**
     * Tries up to 8 random offsets and returns the air block for the feet, or null when all 8
     * fail, leaving the spawn for a later check.
     */
    private static BlockPos findSpawnPosition(ServerLevel world, BlockPos center) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 8; attempt++) {
            // Offsets are drawn from a square of -64 to 64; the ring test below rejects points too
            // close or in the corners, for example dx 30 and dz 40 give 50 and pass, dx 10 and dz
            // 10 give about 14.1 and fail, dx 60 and dz 60 give about 84.9 and fail.
            int dx = rng.nextInt(-SPAWN_MAX_DISTANCE, SPAWN_MAX_DISTANCE + 1);
            int dz = rng.nextInt(-SPAWN_MAX_DISTANCE, SPAWN_MAX_DISTANCE + 1);
            double hDist = Math.sqrt(dx * dx + dz * dz);
            if (hDist < SPAWN_MIN_DISTANCE || hDist > SPAWN_MAX_DISTANCE) {
                continue;
            }

            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // This heightmap gives the first y above the highest motion-blocking, non-leaf block,
            // so a spawn lands on the ground or on a tree trunk top, never on leaves.
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos head = new BlockPos(x, y + 1, z);

            BlockState groundState = world.getBlockState(ground);
            // The ground must block motion and both the feet and head blocks must be air, giving a
            // standing space two blocks tall.
            if (!groundState.blocksMotion()) continue;
            if (!world.getBlockState(feet).isAir()) continue;
            if (!world.getBlockState(head).isAir()) continue;

            return feet;
        }
        return null;
    }

    /**
     * One call handles one slot; isSteve tells which static field to clear, since the UUID alone
     * does not say which one it came from.
     */
    private static void tryDespawn(MinecraftServer server, UUID npcId, boolean isSteve) {
        if (npcId == null) return;
        if (PERSISTENT.contains(npcId)) return;

        LivingEntity entity = findEntity(server, npcId);
        // An entity that cannot be found in any level, for example because its chunk is unloaded,
        // frees the slot; a later spawn check can then put a new one elsewhere.
        if (entity == null || entity.isRemoved()) {
            if (isSteve) naturalSteve = null;
            else naturalAlex = null;
            return;
        }

        boolean playerNearby = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players in the same dimension count; with a player offset by 100 blocks on both
            // x and z, the squared distance 20000 is not below 16384, so that player does not keep
            // the NPC.
            if (player.level().dimension().equals(entity.level().dimension())
                    && player.distanceToSqr(entity) < (DESPAWN_RANGE * DESPAWN_RANGE)) {
                playerNearby = true;
                break;
            }
        }

        if (!playerNearby) {
            // Taming is cancelled before discard so the wolf gets its AI back instead of staying
            // frozen.
            cancelTaming((ServerLevel) entity.level(), entity);
            entity.discard();
            // The gender entry is not removed but set to unknown for the discarded id.
            GenderSystem.setGender(npcId, "unknown");
            AmbientBehaviorSystem.remove(npcId);
            // The companion wolf is discarded with its owner, unlike on death, where it is only
            // untamed.
            removeCompanionWolf(server, npcId);
            if (isSteve) naturalSteve = null;
            else naturalAlex = null;
            NPCDynamics.LOGGER.debug("Despawned natural {} (no players nearby)", isSteve ? "Steve" : "Alex");
        }
    }

    /**
     * Same despawn rule as tryDespawn but for every summoned id; the predicate returns true to
     * drop the id both when its entity is gone and when it has just been discarded.
     */
    private static void despawnSummoned(MinecraftServer server) {
        SUMMONED.removeIf(id -> {
            LivingEntity entity = findEntity(server, id);
            if (entity == null || entity.isRemoved()) {
                AmbientBehaviorSystem.remove(id);
                return true;
            }
            boolean playerNearby = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level().dimension().equals(entity.level().dimension())
                        && player.distanceToSqr(entity) < (DESPAWN_RANGE * DESPAWN_RANGE)) {
                    playerNearby = true;
                    break;
                }
            }
            if (!playerNearby) {
                cancelTaming((ServerLevel) entity.level(), entity);
                entity.discard();
                GenderSystem.setGender(id, "unknown");
                AmbientBehaviorSystem.remove(id);
                removeCompanionWolf(server, id);
                NPCDynamics.LOGGER.debug("Despawned summoned natural NPC {}", id);
                return true;
            }
            return false;
        });
    }

    /**
     * Places a tamed wolf up to one block away on x and z at the owner's height and links it to
     * the owner; the mapping is stored only if the wolf was really added.
     */
    private static void trySpawnCompanionWolf(ServerLevel world, Mannequin owner) {
        Wolf wolf = EntityType.WOLF.create(world, EntitySpawnReason.MOB_SUMMONED);
        if (wolf == null) return;
        double x = owner.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;
        double z = owner.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;
        double y = owner.getY();
        wolf.teleportTo(x, y, z);
        BlockPos wolfPos = new BlockPos((int) x, (int) y, (int) z);
        // finalizeSpawn uses the local difficulty at the wolf's block for its spawn setup.
        wolf.finalizeSpawn(world, world.getCurrentDifficultyAt(wolfPos),
                EntitySpawnReason.MOB_SUMMONED, null);
        wolf.setTame(true, false);
        wolf.setOwnerReference(EntityReference.of(owner.getUUID()));
        // Health is set to the maximum after taming so the wolf starts at full health.
        wolf.setHealth(wolf.getMaxHealth());
        if (world.addFreshEntity(wolf)) {
            COMPANION_WOLVES.put(owner.getUUID(), wolf.getUUID());
            NPCDynamics.LOGGER.debug("Spawned companion wolf for NPC {}", owner.getUUID());
        }
    }

    /**
     * The mapping is dropped even if the wolf is not found, for example in an unloaded chunk; the
     * search stops at the first level where it is live.
     */
    private static void removeCompanionWolf(MinecraftServer server, UUID mannequinId) {
        UUID wolfId = COMPANION_WOLVES.remove(mannequinId);
        if (wolfId == null) return;
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(wolfId);
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
                break;
            }
        }
    }

    /**
     * Unlike removeCompanionWolf, the wolf stays in the world with its owner cleared, free for
     * others to tame.
     */
    private static void untameCompanionWolf(MinecraftServer server, UUID mannequinId) {
        UUID wolfId = COMPANION_WOLVES.remove(mannequinId);
        if (wolfId == null) return;
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(wolfId);
            if (entity instanceof Wolf wolf && !wolf.isRemoved()) {
                wolf.setTame(false, false);
                wolf.setOwnerReference(null);
                break;
            }
        }
    }

    public static UUID getCompanionWolfId(UUID mannequinId) {
        return mannequinId == null ? null : COMPANION_WOLVES.get(mannequinId);
    }

    public static boolean hasCompanionWolf(UUID mannequinId) {
        return mannequinId != null && COMPANION_WOLVES.containsKey(mannequinId);
    }

    /**
     * Starts taming only if the mannequin has no companion, is not already taming and holds a bone
     * in its inventory; at most one wolf is picked per call.
     */
    public static void tryTameNearbyWolf(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        if (COMPANION_WOLVES.containsKey(mannequinId)) return;
        if (TAMING_IN_PROGRESS.containsKey(mannequinId)) return;
        if (!InventorySystem.hasItem(mannequinId, Items.BONE)) return;

        double radius = 6.0;
        // The search box reaches 6 blocks each way horizontally and 2 blocks up and down, a 12 by
        // 4 by 12 volume around the mannequin.
        AABB box = new AABB(
                mannequin.getX() - radius, mannequin.getY() - 2.0, mannequin.getZ() - radius,
                mannequin.getX() + radius, mannequin.getY() + 2.0, mannequin.getZ() + radius);

        for (Wolf wolf : world.getEntitiesOfClass(Wolf.class, box,
                w -> w.isAlive() && !w.isTame() && !w.isBaby())) {
            // Each candidate gets a one in three chance; when no wolf passes, nothing is consumed
            // and a later call tries again.
            if (ThreadLocalRandom.current().nextInt(3) != 0) continue;
            // The bone leaves storage only after a wolf is chosen; if removal fails the attempt
            // ends with no state changed.
            if (!InventorySystem.removeOneFromStorage(mannequinId, Items.BONE)) return;

            // The held item is copied before the bone replaces it, so tickTaming or cancelTaming
            // can put it back afterwards.
            ItemStack previousHand = mannequin.getMainHandItem().copy();
            mannequin.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(Items.BONE));

            boolean wasCrouching = mannequin.isShiftKeyDown();
            mannequin.setShiftKeyDown(true);
            mannequin.setPose(Pose.CROUCHING);

            // Turning off the wolf's AI keeps it in place while the mannequin crouches toward it.
            wolf.setNoAi(true);

            TAMING_IN_PROGRESS.put(mannequinId, new TamingState(wolf.getUUID(), previousHand, wasCrouching));
            return;
        }
    }

    /**
     * Must be called once per tick while isTaming is true: 30 ticks of looking end in the taming,
     * then 20 ticks of hearts, about 50 calls in all before the state is removed.
     */
    public static void tickTaming(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        TamingState state = TAMING_IN_PROGRESS.get(mannequinId);
        if (state == null) return;
        Entity wolfEntity = world.getEntity(state.wolfId);
        // If the wolf has died or is no longer in this level, the mannequin's hand and pose are
        // restored and the attempt ends; the bone is not returned.
        if (!(wolfEntity instanceof Wolf wolf) || !wolf.isAlive()) {
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, state.previousMainHand);
            if (!state.wasCrouching) {
                mannequin.setShiftKeyDown(false);
                mannequin.setPose(Pose.STANDING);
            }
            TAMING_IN_PROGRESS.remove(mannequinId);
            return;
        }

        // Velocity is zeroed every tick so a wolf with AI off does not drift from knockback or
        // momentum.
        wolf.setDeltaMovement(Vec3.ZERO);

        if (!state.tamed) {
            lookAt(mannequin, wolf);
            state.ticksRemaining--;
            if (state.ticksRemaining <= 0) {
                wolf.setTame(true, true);
                wolf.setOwnerReference(EntityReference.of(mannequinId));
                wolf.setHealth(wolf.getMaxHealth());
                // The companion mapping is stored here, at the moment of taming, so
                // hasCompanionWolf blocks another attempt even during the heart phase.
                COMPANION_WOLVES.put(mannequinId, wolf.getUUID());

                world.sendParticles(ParticleTypes.HEART, wolf.getX(), wolf.getY() + 1.0, wolf.getZ(),
                        7, 0.5, 0.3, 0.5, 0.0);

                state.tamed = true;
                state.ticksRemaining = TAMING_HEART_DURATION;
                NPCDynamics.LOGGER.debug("NPC {} tamed a wild wolf {} with a bone", mannequinId, wolf.getUUID());
            }
            return;
        }

        lookAt(mannequin, wolf);
        state.ticksRemaining--;

        // After the decrement the count runs 19 down to 0, so the small heart bursts come at 15,
        // 10, 5 and 0: four bursts.
        if (state.ticksRemaining % 5 == 0) {
            world.sendParticles(ParticleTypes.HEART, wolf.getX(), wolf.getY() + 1.0, wolf.getZ(),
                    3, 0.3, 0.2, 0.3, 0.0);
        }

        if (state.ticksRemaining <= 0) {
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, state.previousMainHand);
            // A mannequin that was already crouching before taming is left crouching.
            if (!state.wasCrouching) {
                mannequin.setShiftKeyDown(false);
                mannequin.setPose(Pose.STANDING);
            }
            wolf.setNoAi(false);
            TAMING_IN_PROGRESS.remove(mannequinId);

            if (activeServer != null) {
                // Saving right away writes the new mannequin and wolf pair to the file without
                // waiting for server stop.
                save(activeServer);
            }
        }
    }

    public static boolean isTaming(UUID mannequinId) {
        return TAMING_IN_PROGRESS.containsKey(mannequinId);
    }

    /**
     * Ends a taming in progress when the mannequin dies or despawns: its own hand item comes back
     * in place of the bone and the wolf gets its AI again.
     */
    public static void cancelTaming(ServerLevel world, LivingEntity mannequin) {
        TamingState state = TAMING_IN_PROGRESS.remove(mannequin.getUUID());
        if (state == null) return;
        mannequin.setItemSlot(EquipmentSlot.MAINHAND, state.previousMainHand);
        if (world.getEntity(state.wolfId) instanceof Wolf wolf) {
            wolf.setNoAi(false);
        }
    }

    /**
     * Yaw is atan2 of the z and x offsets in degrees minus 90, so a target due south (+z) gives 0
     * and one due east (+x) gives -90.
     */
    private static void lookAt(LivingEntity mannequin, Entity target) {
        Vec3 mEye = new Vec3(
                mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 tEye = new Vec3(
                target.getX(), target.getEyeY(), target.getZ());
        Vec3 diff = tEye.subtract(mEye);
        float yawTo = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        // A positive height difference gives negative pitch, which looks up; the 1e-6 floor keeps
        // the horizontal term positive, so a target straight above gives about -90, which the
        // clamp then limits to -45.
        float pitchTo = (float) -Math.toDegrees(Math.atan2(diff.y, Math.max(1.0e-6, horiz)));
        mannequin.setYRot(yawTo);
        mannequin.setYBodyRot(yawTo);
        mannequin.setYHeadRot(yawTo);
        mannequin.setXRot(Mth.clamp(pitchTo, -45.0f, 45.0f));
    }

    /**
     * Each row is one material tier, and columns follow the head, chest, legs, feet order of
     * armorSlots in equipRandomGear.
     */
    private static final Item[][] ARMOR_TIERS = {
            { Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS },
            { Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS },
            { Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS },
            { Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS },
    };

    private static final Item[][] WEAPON_TIERS = {
            { Items.WOODEN_SWORD, Items.WOODEN_AXE, Items.WOODEN_PICKAXE },
            { Items.STONE_SWORD, Items.STONE_AXE, Items.STONE_PICKAXE },
            { Items.COPPER_SWORD, Items.COPPER_AXE, Items.COPPER_PICKAXE },
            { Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_PICKAXE },
    };

    /**
     * Each armor slot is filled with a 50 percent chance and its own random tier, so mixed sets
     * such as a leather helmet with iron boots are possible.
     */
    public static void equipRandomGear(Mannequin mannequin) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        EquipmentSlot[] armorSlots = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };

        for (int i = 0; i < armorSlots.length; i++) {
            if (rng.nextBoolean()) {
                int tier = rng.nextInt(ARMOR_TIERS.length);
                mannequin.setItemSlot(armorSlots[i], new ItemStack(ARMOR_TIERS[tier][i]));
            }
        }

        int weaponTier = rng.nextInt(WEAPON_TIERS.length);
        // Every row has three weapons, so the first row's length is a valid column for each tier:
        // 4 tiers times 3 types give 12 equally likely weapons.
        int weaponType = rng.nextInt(WEAPON_TIERS[0].length);
        mannequin.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(WEAPON_TIERS[weaponTier][weaponType]));

        // Values 0 to 59 pass, a 60 percent chance of a shield in the off hand.
        if (rng.nextInt(100) < 60) {
            mannequin.setItemSlot(EquipmentSlot.OFFHAND,
                    new ItemStack(Items.SHIELD));
        }
    }

    /**
     * Clears the id from whichever slot holds it and from SUMMONED, leaving PERSISTENT untouched.
     */
    private static void freeNaturalSlot(UUID npcId) {
        if (npcId == null) return;
        if (npcId.equals(naturalSteve)) naturalSteve = null;
        if (npcId.equals(naturalAlex)) naturalAlex = null;
        SUMMONED.remove(npcId);
    }

    /**
     * Searches every level and returns the first live, non-removed living entity with the id, or
     * null, which callers treat as gone.
     */
    private static LivingEntity findEntity(MinecraftServer server, UUID id) {
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(id);
            if (entity instanceof LivingEntity le && !le.isRemoved()) {
                return le;
            }
        }
        return null;
    }

    /**
     * Lines have the form key|uuid, with a second uuid for wolf lines; blank lines, lines starting
     * with #, lines with fewer than two fields and unknown keys are skipped.
     */
    private static void load(MinecraftServer server) {
        naturalSteve = null;
        naturalAlex = null;
        PERSISTENT.clear();
        SUMMONED.clear();
        Path file = getStorageFile(server);
        if (!Files.exists(file)) return;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a line such as wolf|id| still has
                // three parts and fails at the UUID parse instead of being cut short.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length < 2) continue;
                try {
                    String key = parts[0];
                    UUID id = UUID.fromString(parts[1]);
                    switch (key) {
                        case "natural_steve" -> naturalSteve = id;
                        case "natural_alex" -> naturalAlex = id;
                        case "persistent" -> PERSISTENT.add(id);
                        case "summoned" -> SUMMONED.add(id);
                        case "wolf" -> {
                            if (parts.length >= 3) {
                                try {
                                    UUID wolfId = UUID.fromString(parts[2]);
                                    COMPANION_WOLVES.put(id, wolfId);
                                } catch (IllegalArgumentException ignored) {
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException exception) {
            NPCDynamics.LOGGER.error("Failed to load natural spawn data", exception);
        }
    }

    private static void save(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            Files.createDirectories(file.getParent());
            // The writer replaces the whole file each time, so it always holds just the current
            // state.
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                if (naturalSteve != null) {
                    writer.write("natural_steve|" + naturalSteve);
                    writer.newLine();
                }
                if (naturalAlex != null) {
                    writer.write("natural_alex|" + naturalAlex);
                    writer.newLine();
                }
                for (UUID id : PERSISTENT) {
                    writer.write("persistent|" + id);
                    writer.newLine();
                }
                for (UUID id : SUMMONED) {
                    writer.write("summoned|" + id);
                    writer.newLine();
                }
                for (Map.Entry<UUID, UUID> wolfEntry : COMPANION_WOLVES.entrySet()) {
                    writer.write("wolf|" + wolfEntry.getKey() + "|" + wolfEntry.getValue());
                    writer.newLine();
                }
            }
        } catch (IOException exception) {
            NPCDynamics.LOGGER.error("Failed to save natural spawn data", exception);
        }
    }

    /**
     * Resolves to npcdynamics/<level name>/npcdynamics_natural_spawns.dat under the server
     * directory, one file per world name.
     */
    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory().resolve("npcdynamics").resolve(levelName).resolve(STORAGE_FILE);
    }

    /**
     * Null or blank names become default, and every character outside letters, digits, dot,
     * underscore and hyphen becomes an underscore, so My World! becomes My_World_.
     */
    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
