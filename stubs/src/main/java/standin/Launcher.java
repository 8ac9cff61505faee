// Stand-in launcher: does the mod loader's part for a game folder named on the command line, in the
// loader's order, and no more. It is not the mod loader.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ITransformerDiscoveryService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

public final class Launcher {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** Accepts a jar that holds META-INF/neoforge.mods.toml; any other file is not accepted. */
    public static final IDiscoveryPipeline PIPELINE = (path, attributes, reporting) -> {
        try (JarFile jar = new JarFile(path.toFile())) {
            if (jar.getEntry(MODS_TOML) != null) {
                System.out.println("mod file: " + path);
                return Optional.of(new IModFile() {
                });
            }
        } catch (IOException e) {
            // Not a readable jar: not accepted.
        }
        System.out.println("not accepted: " + path);
        return Optional.empty();
    };

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args[0]).toAbsolutePath().normalize();
        FMLPaths.loadAbsolutePaths(gameDir);

        for (ITransformerDiscoveryService service : ServiceLoader.load(ITransformerDiscoveryService.class)) {
            for (NamedPath candidate : service.candidates(gameDir, "client")) {
                System.out.println("early-service candidate: " + candidate.name() + " " + Arrays.toString(candidate.paths()));
            }
        }

        for (ITransformationService service : ServiceLoader.load(ITransformationService.class)) {
            for (ITransformationService.Resource resource : service.beginScanning(environment(gameDir))) {
                System.out.println("layer " + resource.target() + ": " + resource.resources());
            }
        }

        for (IModFileCandidateLocator locator : ServiceLoader.load(IModFileCandidateLocator.class)) {
            locator.findCandidates(new ILaunchContext() {
            }, PIPELINE);
        }

        constructMods();
    }

    /** An environment whose GAMEDIR is the game folder. */
    public static IEnvironment environment(Path gameDir) {
        return new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                return key == Keys.GAMEDIR.get() ? Optional.of((T) gameDir) : Optional.empty();
            }
        };
    }

    /**
     * Constructs each @Mod class found beside a META-INF/neoforge.mods.toml on the class path,
     * passing a ModContainer for its id when its constructor takes one. Loading fails when the id
     * is not declared in that file.
     */
    private static void constructMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            List<Object> declaredIds;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mods = new TomlParser().parse(reader).get("mods");
                declaredIds = mods.stream().map(mod -> mod.get("modId")).toList();
            }
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystems.newFileSystem(uri, Map.of());
            }
            // The TOML sits at META-INF/neoforge.mods.toml, so two getParent calls reach the root
            // that holds the class files.
            Path root = Path.of(uri).getParent().getParent();
            List<String> classNames;
            try (Stream<Path> files = Files.walk(root)) {
                classNames = files.map(file -> root.relativize(file).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace(root.getFileSystem().getSeparator(), "."))
                        .toList();
            }
            for (String className : classNames) {
                Class<?> type = Class.forName(className, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) {
                    continue;
                }
                if (!declaredIds.contains(mod.value())) {
                    throw new IllegalStateException("Mod id '" + mod.value() + "' of " + className + " is not declared in " + url);
                }
                try {
                    // The ModContainer constructor is tried first. A class with neither that nor a
                    // public no-argument constructor throws NoSuchMethodException out of main.
                    type.getConstructor(ModContainer.class).newInstance(new ModContainer(mod.value()));
                } catch (NoSuchMethodException e) {
                    type.getConstructor().newInstance();
                }
                System.out.println("constructed mod: " + mod.value());
            }
        }
    }
}
