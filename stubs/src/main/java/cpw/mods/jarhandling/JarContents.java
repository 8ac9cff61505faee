// Stand-in for the mod loader's JarContents: no registry serves it; only what the mod calls.
package cpw.mods.jarhandling;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.JarFile;

public final class JarContents implements Closeable {
    final JarFile jar;

    private JarContents(JarFile jar) {
        this.jar = jar;
    }

    /** Opens the jar. */
    public static JarContents of(Path path) throws IOException {
        return new JarContents(new JarFile(path.toFile()));
    }

    @Override
    public void close() throws IOException {
        jar.close();
    }
}
