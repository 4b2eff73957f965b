// Stand-in for Minecraft's HolderLookup; only the Provider (the registries) is used.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
