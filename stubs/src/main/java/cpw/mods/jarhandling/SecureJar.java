// Stand-in for the mod loader's SecureJar: no registry serves it; only what the mod calls.
package cpw.mods.jarhandling;

import java.nio.file.Path;
import java.util.List;

/** The jar's paths. */
public record SecureJar(List<Path> paths) {

    public static SecureJar from(Path... paths) {
        return new SecureJar(List.of(paths));
    }

    /** A service type and its implementation names. */
    public record Provider(String serviceName, List<String> providers) {
    }
}
