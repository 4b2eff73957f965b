// Stand-in for Minecraft's trapdoor: closed it is a 3/16 high floor panel, open it lets you pass.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    private static final VoxelShape CLOSED = VoxelShape.box(0, 0, 0, 16, 3, 16);

    public TrapDoorBlock(Properties properties) { super(properties); }

    @Override protected List<Property<?>> stateProperties() { return List.of(FACING, OPEN); }

    /**
     * Real trapdoors can sit in a block's top half and open into an upright 3/16 panel; here open
     * simply means no collision.
     */
    @Override public VoxelShape getCollisionShape(BlockState state) { return state.getValue(OPEN) ? VoxelShape.empty() : CLOSED; }
}
