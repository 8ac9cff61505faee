// Stand-in for the mod loader's ITransformationService: no registry serves it; only what the mod
// calls.
package cpw.mods.modlauncher.api;

import cpw.mods.jarhandling.SecureJar;

import java.util.List;
import java.util.Set;

public interface ITransformationService {

    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException;

    List<? extends ITransformer<?>> transformers();

    /**
     * Abstract here; in modlauncher this is a default method returning an empty list.
     */
    List<Resource> beginScanning(IEnvironment environment);

    record Resource(IModuleLayerManager.Layer target, List<SecureJar> resources) {
    }
}
