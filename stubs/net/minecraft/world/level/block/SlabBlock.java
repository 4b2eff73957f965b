// Stand-in for Minecraft's slab: the bottom half, the top half, or both as a full block.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    private static final VoxelShape BOTTOM = VoxelShape.box(0, 0, 0, 16, 8, 16);
    private static final VoxelShape TOP = VoxelShape.box(0, 8, 0, 16, 16, 16);

    public SlabBlock(Properties properties) { super(properties); }

    /**
     * The real slab also has a waterlogged property.
     */
    @Override protected List<Property<?>> stateProperties() { return List.of(TYPE); }

    @Override public VoxelShape getCollisionShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> BOTTOM;
            case TOP -> TOP;
            case DOUBLE -> VoxelShape.block();
        };
    }
}
