// Stand-in for Minecraft's level: a sparse block map (air by default), block light, heightmaps, day time and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int MIN_Y = -64;

    /** Shared with a client view of the same level, so both sides see one world. */
    protected final Storage storage;
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();

    /** Blocks, light emitters, entities and time of one level. */
    protected static final class Storage {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Set<BlockPos> emitters = new HashSet<>();
        final Map<UUID, Entity> entities = new LinkedHashMap<>();
        long dayTime;
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, @Nullable Level shareWith) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        // A level built with shareWith reuses that level's storage, so a client view and a server
        // view see one set of blocks, entities and time; real client and server levels each hold
        // their own copy.
        this.storage = shareWith != null ? shareWith.storage : new Storage();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    @Nullable
    public abstract MinecraftServer getServer();

    public RandomSource getRandom() {
        return random;
    }

    public Difficulty getDifficulty() {
        MinecraftServer server = getServer();
        return server != null ? server.getDifficulty() : Difficulty.NORMAL;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Real regional difficulty also scales with day time, chunk inhabited time and moon phase;
        // here only the level's difficulty is used.
        return new DifficultyInstance(getDifficulty());
    }

    public DamageSources damageSources() {
        return DamageSources.INSTANCE;
    }

    // ---- time ----

    public long getDayTime() {
        return storage.dayTime;
    }

    public void setDayTime(long time) {
        storage.dayTime = time;
    }

    /** Day time of the overworld's clock; every level of the stand-in reads the overworld's. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        Level overworld = server != null ? server.getLevel(OVERWORLD) : null;
        return overworld != null ? overworld.getDayTime() : getDayTime();
    }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = storage.blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Flags are ignored and no neighbours are updated; true comes back even when the state is
     * unchanged, where the real method returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            storage.blocks.remove(key);
        } else {
            storage.blocks.put(key, state);
        }
        if (state.getLightEmission() > 0) {
            storage.emitters.add(key);
        } else {
            storage.emitters.remove(key);
        }
        return true;
    }

    /** Breaks the block; with drop set its items fall as item entities. False when there was nothing to break. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        // Blocks holding a fluid are refused here, whereas the real method breaks them and leaves
        // the fluid in their place.
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return false;
        }
        if (drop && !clientSide) {
            // Drops come from the block's own list whatever the breaker holds, unlike real loot
            // tables, which depend on the tool.
            for (ItemStack stack : state.getBlock().getDrops(state)) {
                ItemEntity item = new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
                item.setDefaultPickUpDelay();
                addFreshEntity(item);
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Block light: the strongest emitter's level less the block distance to it (never below 0). */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light is 15 at or above the column's motion-blocking height and 0 below it, with
            // no sideways spread or time of day; for example, if the top block is at y 70, y 71
            // gets 15 and y 69 gets 0.
            return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY() ? 15 : 0;
        }
        int best = getBlockState(pos).getLightEmission();
        for (BlockPos emitter : storage.emitters) {
            // Distance is counted in whole blocks along each axis, and nothing in between dims the
            // light, whereas opaque blocks stop real light; an emitter of 14 three blocks away
            // gives 11.
            int distance = Math.abs(emitter.getX() - pos.getX()) + Math.abs(emitter.getY() - pos.getY()) + Math.abs(emitter.getZ() - pos.getZ());
            best = Math.max(best, getBlockState(emitter).getLightEmission() - distance);
        }
        return Math.max(0, best);
    }

    /** The first y above the highest block of the column that the heightmap counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = MIN_Y - 1;
        for (BlockPos pos : storage.blocks.keySet()) {
            if (pos.getX() == x && pos.getZ() == z && pos.getY() > top && type.isOpaque(storage.blocks.get(pos))) {
                top = pos.getY();
            }
        }
        return top + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Collision boxes of the blocks overlapping the given box, in world coordinates. */
    public List<AABB> getBlockCollisions(AABB box) {
        List<AABB> result = new ArrayList<>();
        int minX = (int) Math.floor(box.minX) - 1;
        int minY = (int) Math.floor(box.minY) - 1;
        int minZ = (int) Math.floor(box.minZ) - 1;
        int maxX = (int) Math.floor(box.maxX) + 1;
        int maxY = (int) Math.floor(box.maxY) + 1;
        int maxZ = (int) Math.floor(box.maxZ) + 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = storage.blocks.get(pos);
                    if (state == null) {
                        continue;
                    }
                    var shape = state.getCollisionShape(this, pos);
                    if (!shape.isEmpty()) {
                        AABB b = shape.bounds().move(pos);
                        if (b.intersects(box)) {
                            result.add(b);
                        }
                    }
                }
            }
        }
        return result;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || storage.entities.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        storage.entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes a removed entity out of the level's entity map. */
    public void removeEntity(Entity entity) {
        storage.entities.remove(entity.getUUID(), entity);
    }

    @Nullable
    public Entity getEntity(UUID id) {
        Entity entity = storage.entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Collection<Entity> getAllEntities() {
        return new ArrayList<>(storage.entities.values());
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                result.add(cast);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    // ---- effects the stand-in accepts without result ----

    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    /**
     * Does nothing here; the real server sends the event on to nearby players.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    }
}
