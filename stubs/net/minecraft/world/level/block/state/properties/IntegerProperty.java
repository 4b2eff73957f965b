// Stand-in for Minecraft's integer range block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

public final class IntegerProperty extends Property<Integer> {
    private final int max;

    private IntegerProperty(String name, int min, int max) {
        // Unlike the real class, a negative min or a max not above min is not rejected.
        super(name, IntStream.rangeClosed(min, max).boxed().toList());
        this.max = max;
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    public int getMax() { return max; }
}
