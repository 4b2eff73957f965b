// Stand-in for Minecraft's NBT tag; toString() gives SNBT that TagParser reads back.
package net.minecraft.nbt;

public interface Tag {
}
