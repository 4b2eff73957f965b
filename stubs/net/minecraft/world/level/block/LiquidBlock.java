// Stand-in for Minecraft's fluid block (water, lava): no collision, holds a source fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.noCollision().noDrops().noItem());
        this.fluid = fluid;
    }

    @Override public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
}
