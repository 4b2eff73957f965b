// Stand-in for Minecraft's block: hardness, light, collision shape, tool needs, drops and its states.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block implements ItemLike {
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    protected final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties()) values.put(p, p.getPossibleValues().get(0));
        this.defaultState = intern(values);
    }

    /** The properties this block's states carry; subclasses list theirs. */
    protected List<Property<?>> stateProperties() { return List.of(); }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    /** Stand-in only: the interned state equal to {@code from} with one value changed. */
    public BlockState stateWith(BlockState from, Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(from.getValues());
        values.put(property, value);
        return intern(values);
    }

    private synchronized BlockState intern(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> {
            synchronized (STATES_BY_ID) {
                BlockState state = new BlockState(this, v, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
                return state;
            }
        });
    }

    public static int getId(BlockState state) { return state == null ? 0 : state.getId(); }

    @Override public Item asItem() { return Item.byBlock(this); }

    /** Stand-in only: what the block drops when broken (tool-independent). */
    public List<ItemStack> getDrops(BlockState state) {
        if (properties.dropId == null) return List.of();
        Item item = properties.dropId.isEmpty() ? asItem() : BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(properties.dropId));
        if (item == null || item == Items.AIR) return List.of();
        return List.of(new ItemStack(item, randomBetween(properties.minDrops, properties.maxDrops)));
    }

    protected static int randomBetween(int min, int max) { return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1); }

    /** Stand-in only: the collision shape of a state, in block-local space. */
    public VoxelShape getCollisionShape(BlockState state) { return properties.shape; }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    /** Stand-in only: the light level this state gives off. */
    public int getLightEmission(BlockState state) { return properties.light; }

    public float getDestroyTime() { return properties.hardness; }

    /** Stand-in only: the tool tier needed for drops (0 wood, 1 stone, 2 iron, 3 diamond), -1 when any tool or none will do. */
    public int getRequiredToolTier() { return properties.toolTier; }

    /** Stand-in only: false for blocks that get no block item of their own (air, fluids, fire, crops). */
    public boolean hasItem() { return properties.hasItem; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** Stand-in only: the settings a block is made from. */
    public static final class Properties {
        float hardness;
        int light;
        VoxelShape shape = VoxelShape.block();
        int toolTier = -1;
        String dropId = "";
        int minDrops = 1, maxDrops = 1;
        boolean hasItem = true;

        public static Properties of() { return new Properties(); }

        public Properties strength(float hardness) { this.hardness = hardness; return this; }
        public Properties light(int light) { this.light = light; return this; }
        public Properties shape(VoxelShape shape) { this.shape = shape; return this; }
        public Properties noCollision() { return shape(VoxelShape.empty()); }
        public Properties requiresTool(int tier) { toolTier = tier; return this; }
        /** Drops min..max of the item with this minecraft id instead of the block's own item. */
        public Properties drops(String itemId, int min, int max) { dropId = itemId; minDrops = min; maxDrops = max; return this; }
        public Properties noDrops() { dropId = null; return this; }
        public Properties noItem() { hasItem = false; return this; }
    }
}
