// Stand-in for the mod loader's JarMetadata: no registry serves it; only what the mod calls.
package cpw.mods.jarhandling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarEntry;

public record JarMetadata(List<SecureJar.Provider> providers) {
    private static final String SERVICES = "META-INF/services/";

    /** One provider per META-INF/services/TYPE file in the jar. */
    public static JarMetadata from(JarContents contents) {
        return new JarMetadata(contents.jar.stream()
                .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(SERVICES)
                        && entry.getName().indexOf('/', SERVICES.length()) < 0)
                .map(entry -> new SecureJar.Provider(entry.getName().substring(SERVICES.length()), implementations(contents, entry)))
                .toList());
    }

    /** The implementation names listed in a service file, without comments and blank lines. */
    private static List<String> implementations(JarContents contents, JarEntry entry) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(contents.jar.getInputStream(entry), StandardCharsets.UTF_8))) {
            return reader.lines()
                    .map(line -> line.replaceFirst("#.*", "").strip())
                    .filter(line -> !line.isEmpty())
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
