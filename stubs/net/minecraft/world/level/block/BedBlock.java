// Stand-in for Minecraft's bed: a head and a foot part, 9/16 high; the head drops the bed.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(Properties properties) {
        // One full-width box 9 pixels high stands in for the real bed's shape, which has its legs
        // cut out underneath.
        super(properties.shape(VoxelShape.box(0, 0, 0, 16, 9, 16)));
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    @Override protected List<Property<?>> stateProperties() { return List.of(FACING, PART, OCCUPIED); }

    @Override public List<ItemStack> getDrops(BlockState state) {
        return state.getValue(PART) == BedPart.HEAD ? super.getDrops(state) : List.of();
    }
}
