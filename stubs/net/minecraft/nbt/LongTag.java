// Stand-in for Minecraft's long NBT tag.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * Builds a new record on each call, whereas the game caches small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
