// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer ("main" entrypoint), written from DLC Manager's callers.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
