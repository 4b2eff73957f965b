// Stand-in for Minecraft's beetroot crop (four ages).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeetrootBlock extends CropBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public BeetrootBlock(Properties properties) { super(properties, "beetroot"); }

    @Override protected IntegerProperty getAgeProperty() { return AGE; }
}
