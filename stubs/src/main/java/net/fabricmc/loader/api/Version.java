// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version, written from DLC Manager's callers.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
