// Stand-in for the mod loader's IEnvironment: no registry serves it; only what the mod calls.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {

    <T> Optional<T> getProperty(Key<T> key);

    /** A typed property key. */
    final class Key<T> {
    }

    final class Keys {
        private static final Key<Path> GAMEDIR_KEY = new Key<>();
        public static final Supplier<Key<Path>> GAMEDIR = () -> GAMEDIR_KEY;

        private Keys() {
        }
    }
}
