// Stand-in for Minecraft's farmland (tilled soil, 15/16 high).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FarmlandBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmlandBlock(Properties properties) { super(properties.shape(VoxelShape.box(0, 0, 0, 16, 15, 16)).drops("dirt", 1, 1)); }

    @Override protected List<Property<?>> stateProperties() { return List.of(MOISTURE); }
}
