// Stand-in for Fabric Loader's common entrypoint interface.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
