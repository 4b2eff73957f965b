// Stand-in for Minecraft's access to the registries (the stand-in's registries are global).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
