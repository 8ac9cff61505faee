// Stand-in for the mod loader's TransformerDiscovererConstants: no registry serves it; only what the
// mod calls.
package net.neoforged.fml.loading;

import cpw.mods.jarhandling.JarContents;
import cpw.mods.jarhandling.JarMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public final class TransformerDiscovererConstants {

    /** Fully qualified names of the early-service types. */
    public static final Set<String> SERVICES = Set.of(
            "cpw.mods.modlauncher.api.ITransformationService",
            "cpw.mods.modlauncher.serviceapi.ILaunchPluginService",
            "net.neoforged.neoforgespi.locating.IModFileCandidateLocator",
            "net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider",
            "net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper");

    private TransformerDiscovererConstants() {
    }

    /** True when the jar declares one of {@link #SERVICES} under META-INF/services/. */
    public static boolean shouldLoadInServiceLayer(Path jar) throws IOException {
        try (JarContents contents = JarContents.of(jar)) {
            return JarMetadata.from(contents).providers().stream()
                    .anyMatch(provider -> SERVICES.contains(provider.serviceName()));
        }
    }
}
