// Stand-in for Mod Menu's com.terraformersmc.modmenu.api.ModMenuApi ("modmenu" entrypoint), written from DLC Manager's callers.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The factory of the mod's config screen; none (null screen) by default. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
