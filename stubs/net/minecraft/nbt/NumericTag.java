// Stand-in for Minecraft's numeric NBT tag.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
