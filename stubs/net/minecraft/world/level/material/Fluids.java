// Stand-in for Minecraft's fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(0));
    public static final Fluid WATER = register("water", new Fluid(8));
    public static final Fluid LAVA = register("lava", new Fluid(8));

    static {
        // Fluid tags are filled in code here; the real game loads tag contents from data packs.
        FluidTags.WATER.add(WATER);
        FluidTags.LAVA.add(LAVA);
    }

    /** Loads the class (registering the fluids). */
    public static void bootstrap() {}

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
