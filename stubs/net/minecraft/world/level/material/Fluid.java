// Stand-in for Minecraft's fluid kind.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    /**
     * Each fluid has just this one fixed state here; real fluids have level and falling states.
     */
    public Fluid(int sourceAmount) { this.defaultState = new FluidState(this, sourceAmount); }

    public FluidState defaultFluidState() { return defaultState; }
}
