// Stand-in for Minecraft's block state: a block with one value per property. States are interned per block.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    /** Only {@link Block} makes states (one per distinct value set). */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, int id) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
        this.id = id;
    }

    public Block getBlock() { return block; }
    public int getId() { return id; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(block); }
    public boolean isAir() { return block == Blocks.AIR; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getPossibleValues().get(property.getPossibleValues().indexOf(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        return block.stateWith(this, property, value);
    }

    /**
     * Level and position are ignored, so a shape can depend only on the state; the real method
     * passes both to the block.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this); }
    public boolean blocksMotion() { return !block.getCollisionShape(this).isEmpty(); }

    /** True when the collision box covers the whole face on that side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Sturdiness here comes from the collision shape's bounding box, so any shape whose box
        // spans the face counts; the real game tests the face of the block's support shape.
        VoxelShape shape = block.getCollisionShape(this);
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == face.getAxis()) {
                if (face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? b.max(axis) < 1 : b.min(axis) > 0) return false;
            } else if (b.min(axis) > 0 || b.max(axis) < 1) {
                return false;
            }
        }
        return true;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.getDestroyTime(); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public int getLightEmission() { return block.getLightEmission(this); }

    @Override public String toString() {
        String props = values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue())).collect(Collectors.joining(","));
        return block + (props.isEmpty() ? "" : "[" + props + "]");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
