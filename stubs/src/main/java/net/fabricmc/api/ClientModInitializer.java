// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer ("client" entrypoint), written from DLC Manager's callers.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
