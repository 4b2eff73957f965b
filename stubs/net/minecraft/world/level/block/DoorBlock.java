// Stand-in for Minecraft's door: two halves; a closed door is a 3/16 thick panel, an open one lets you pass.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override protected List<Property<?>> stateProperties() { return List.of(FACING, OPEN, HALF); }

    @Override public VoxelShape getCollisionShape(BlockState state) {
        // An open door has no collision here; the real open door swings to a 3/16 panel on its
        // hinge side, and this stub has no hinge or powered property.
        if (state.getValue(OPEN)) return VoxelShape.empty();
        return switch (state.getValue(FACING)) {
            case SOUTH -> VoxelShape.box(0, 0, 0, 16, 16, 3);
            case WEST -> VoxelShape.box(13, 0, 0, 16, 16, 16);
            case EAST -> VoxelShape.box(0, 0, 0, 3, 16, 16);
            default -> VoxelShape.box(0, 0, 13, 16, 16, 16);
        };
    }

    /** Only the lower half drops the door. */
    @Override public List<ItemStack> getDrops(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? super.getDrops(state) : List.of();
    }
}
