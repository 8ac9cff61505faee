// Stand-in for the mod loader's IModuleLayerManager: no registry serves it; only what the mod calls.
package cpw.mods.modlauncher.api;

public interface IModuleLayerManager {

    enum Layer {
        /**
         * Only PLUGIN is defined here; modlauncher's Layer also has BOOT, SERVICE and GAME.
         */
        PLUGIN
    }
}
