// Stand-in for Fabric Loader's net.fabricmc.api.EnvType, written from DLC Manager's callers.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
