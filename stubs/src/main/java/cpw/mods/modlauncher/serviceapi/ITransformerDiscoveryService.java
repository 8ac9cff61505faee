// Stand-in for the mod loader's ITransformerDiscoveryService: no registry serves it; only what the
// mod calls.
package cpw.mods.modlauncher.serviceapi;

import cpw.mods.modlauncher.api.NamedPath;

import java.nio.file.Path;
import java.util.List;

public interface ITransformerDiscoveryService {

    List<NamedPath> candidates(Path gameDirectory);

    /**
     * Abstract here; modlauncher's default delegates to candidates(gameDirectory).
     */
    List<NamedPath> candidates(Path gameDirectory, String launchTarget);
}
