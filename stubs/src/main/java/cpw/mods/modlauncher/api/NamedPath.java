// Stand-in for the mod loader's NamedPath: no registry serves it; only what the mod calls.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;

public record NamedPath(String name, Path... paths) {
}
