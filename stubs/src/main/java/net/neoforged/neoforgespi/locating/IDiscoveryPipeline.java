// Stand-in for the mod loader's IDiscoveryPipeline: no registry serves it; only what the mod calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import java.util.Optional;

public interface IDiscoveryPipeline {

    /** The mod file made of the path, or empty when the pipeline does not accept it. */
    Optional<IModFile> addPath(Path path, ModFileDiscoveryAttributes attributes, IncompatibleFileReporting reporting);
}
