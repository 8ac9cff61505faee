package com.bratedex.ffmodsubfolders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ITransformerDiscoveryService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The mod's jobs, reached as the loader reaches them: through ServiceLoader, on a game folder the test writes. */
class SubfolderModsTest {
    private static final String PROPERTY = "connector.additionalModLocations";
    /**
     * A jar holding this entry, even empty, is treated as an early-service jar by the scans in
     * these tests.
     */
    private static final String SERVICE = "META-INF/services/cpw.mods.modlauncher.api.ITransformationService";

    @TempDir
    Path game;
    Path mods;
    /** File names the locator handed to the launcher's pipeline, and those it accepted. */
    final List<String> handed = new ArrayList<>();
    final List<String> accepted = new ArrayList<>();
    final IDiscoveryPipeline pipeline = (path, attributes, reporting) -> {
        Optional<IModFile> result = Launcher.PIPELINE.addPath(path, attributes, reporting);
        handed.add(path.getFileName().toString());
        result.ifPresent(file -> accepted.add(path.getFileName().toString()));
        return result;
    };

    @BeforeEach
    void setUp() throws IOException {
        // Paths are resolved against this test's own temp folder, so every scan and config read
        // stays inside it.
        FMLPaths.loadAbsolutePaths(game);
        mods = Files.createDirectories(game.resolve("mods"));
        // The property is JVM-wide, so it is cleared before each test to keep one test's additions
        // out of the next.
        System.clearProperty(PROPERTY);
    }

    // ---- the jobs ----

    @Test
    void locatorHandsOnJarsOfNestedSubfoldersOnly() throws IOException {
        // top.jar lies directly in mods, so it is not handed on.
        write("top.jar", modJar());
        write("a/one.jar", modJar());
        write("a/b/two.jar", modJar());
        // "Old.DISABLED" matches the default ".disabled" suffix ignoring case, and c below it is
        // skipped too.
        write("Old.DISABLED/three.jar", modJar());
        write("Old.DISABLED/c/four.jar", modJar());

        locate();

        assertEquals(List.of("one.jar", "two.jar"), handed.stream().sorted().toList());
    }

    @Test
    void libraryWrapperHandsOnItsEmbeddedModsAndWarnsAboutRejectedOnes() throws IOException {
        // The wrapper itself is not handed on, only its two embedded jars. The bad one is handed
        // but rejected. The accepted one arrives under a name ending in -inner.jar.
        write("w/wrapper.jar", jar("LIBRARY", Map.of(SERVICE, new byte[0],
                "META-INF/jarjar/inner.jar", modJar(), "META-INF/jarjar/bad.jar", "not a jar".getBytes())));

        String log = stderrOf(this::locate);

        assertEquals(1, accepted.size());
        assertTrue(accepted.get(0).endsWith("-inner.jar"), accepted::toString);
        assertEquals(2, handed.size(), handed::toString);
        assertTrue(log.contains("Embedded jar 'META-INF/jarjar/bad.jar' inside 'w/wrapper.jar' was not accepted"), log);
    }

    @Test
    void scannedSubfoldersAreAddedToTheConnectorProperty() throws IOException {
        // The existing value stays first, and scanned folders follow after commas. Both a and a/b
        // appear, while mods itself and x.disabled do not.
        System.setProperty(PROPERTY, "/kept");
        write("a/b/one.jar", modJar());
        write("x.disabled/two.jar", modJar());

        locate();

        List<String> entries = Arrays.asList(System.getProperty(PROPERTY).split(","));
        assertEquals("/kept", entries.get(0));
        assertEquals(List.of(mods.resolve("a").toString(), mods.resolve("a/b").toString()),
                entries.subList(1, entries.size()).stream().sorted().toList());
    }

    @Test
    void transformerDiscovererReturnsEarlyServiceJarsOfSubfolders() throws IOException {
        write("top.jar", libraryJar());
        // This has the service entry and no mod type, so the discoverer returns it. mod.jar lacks
        // the service entry.
        write("a/early.jar", jar(null, Map.of(SERVICE, new byte[0])));
        write("a/mod.jar", modJar());
        write("a/x.disabled/other.jar", libraryJar());

        assertEquals(List.of("early.jar"), discover());
    }

    @Test
    void relayerReturnsOnePluginResourceOfLibraryWrappers() throws IOException {
        write("top.jar", libraryJar());
        // early.jar provides a service but has no FMLModType, so the relayer skips it. top.jar is
        // skipped because it lies in mods itself.
        write("a/early.jar", jar(null, Map.of(SERVICE, new byte[0])));
        write("a/wrapper.jar", libraryJar());

        List<ITransformationService.Resource> resources = relay();

        assertEquals(1, resources.size());
        assertEquals(IModuleLayerManager.Layer.PLUGIN, resources.get(0).target());
        assertEquals(List.of(SecureJar.from(mods.resolve("a/wrapper.jar"))), resources.get(0).resources());
    }

    // ---- the rules the scans rest on, in all three scans ----

    @Test
    void depthLimitAndSuffixFromConfigMatchedCaseInsensitively() throws IOException {
        // Depth 1 stops at mods/a. "-OFF" still matches the folder x-off.
        writeConfig("[general]\nmaxScanDepth = 1\ndisabledFolderSuffix = \"-OFF\"\n");
        write("a/one.jar", libraryJar());
        write("a/b/two.jar", libraryJar());
        write("x-off/three.jar", libraryJar());

        assertAllScansFind("one.jar");
    }

    @Test
    void linkBackToAParentFolderIsScannedOnce() throws IOException {
        write("a/one.jar", libraryJar());
        // up points back at mods and self at a. Both resolve to folders already visited, so
        // one.jar is found once.
        Files.createSymbolicLink(mods.resolve("a/up"), mods);
        Files.createSymbolicLink(mods.resolve("a/self"), mods.resolve("a"));

        assertAllScansFind("one.jar");
    }

    @Test
    void emptyJarIsHandedOnWithAWarningButSkippedByTheEarlyScans() throws IOException {
        write("a/one.jar", libraryJar());
        write("a/empty.jar", new byte[0]);

        // The early scans drop the empty jar before opening it, so no inspect failure is logged.
        String log = stderrOf(() -> assertEquals(List.of("one.jar"), discover()));
        assertFalse(log.contains("Failed to inspect"), log);
        assertEquals(List.of("one.jar"), relayedNames());
        log = stderrOf(this::locate);
        assertEquals(List.of("empty.jar", "one.jar"), handed.stream().sorted().toList());
        assertTrue(log.contains("'a/empty.jar' is a 0-byte jar file"), log);
    }

    @Test
    void pathWithACommaIsKeptOutOfTheConnectorProperty() throws IOException {
        // A comma would split the comma-separated property. So this folder's jars are still
        // located, but the folder itself stays out of the property.
        write("a,b/one.jar", modJar());
        write("c/two.jar", modJar());

        locate();

        assertEquals(List.of("one.jar", "two.jar"), accepted.stream().sorted().toList());
        assertEquals(mods.resolve("c").toString(), System.getProperty(PROPERTY));
    }

    // ---- the config: written by the registered spec, read early on the next start ----

    @Test
    void writtenConfigFileIsReadBackWithEveryEdit() throws Exception {
        Path file = game.resolve("config/ffmodsubfolders-common.toml");
        Launcher.main(new String[] {game.toString()});
        assertTrue(Files.exists(file));

        try (FileConfig config = FileConfig.builder(file).sync().build()) {
            config.load();
            // The written file holds seven values across its sections, and every one is flipped
            // away from its default.
            assertEquals(7, changeEveryValue(config));
            config.save();
        }

        assertEarlyValues(false, "-edited", 7, false, true, false, false);
    }

    @Test
    void earlyReadFallsBackPerValueAndWholeFileToDefaults() throws IOException {
        // With no file, every value is its default.
        assertEarlyValues(true, ".disabled", 32, true, false, true, true);

        // Each bad value falls back on its own. A string for a boolean, a blank suffix, and a
        // depth of 300 all become defaults, while the valid logging values in the same file are
        // kept.
        writeConfig("[general]\nenabled = \"yes\"\ndisabledFolderSuffix = \"  \"\nmaxScanDepth = 300\n"
                + "[logging]\nlogEmptySubfolders = true\nwarnOnDuplicateJarNames = false\n");
        assertEarlyValues(true, ".disabled", 32, true, true, false, true);

        // A non-integer depth falls back to 32, and the other value in the file still applies.
        writeConfig("[general]\nmaxScanDepth = 2.5\n[logging]\nlogIndividualSubfolders = false\n");
        assertEarlyValues(true, ".disabled", 32, false, false, true, true);

        // Broken TOML discards the whole file, including the enabled = false in it.
        writeConfig("[general\nenabled = false\n");
        assertEarlyValues(true, ".disabled", 32, true, false, true, true);
    }

    @Test
    void disabledConfigStopsEveryScanAndConnectorSwitchLeavesThePropertyAlone() throws IOException {
        System.setProperty(PROPERTY, "/kept");
        write("a/one.jar", libraryJar());

        writeConfig("[general]\nenabled = false\n");
        assertEquals(List.of(), discover());
        assertEquals(List.of(), relay());
        locate();
        assertEquals(List.of(), handed);

        // With the connector switch off, jars are still handed on but the property is left as it
        // was.
        writeConfig("[sinytraConnector]\nenableConnectorIntegration = false\n");
        locate();
        assertEquals(List.of("one.jar"), handed);
        assertEquals("/kept", System.getProperty(PROPERTY));
    }

    // ---- helpers ----

    private void assertAllScansFind(String jarName) {
        assertEquals(List.of(jarName), discover());
        assertEquals(List.of(jarName), relayedNames());
        locate();
        assertEquals(List.of(jarName), handed);
    }

    /** Reads the config early and checks every value it returns, in the file's order. */
    private static void assertEarlyValues(Object... expected) {
        FFModsSubfoldersEarlyConfig.EarlyValues values = FFModsSubfoldersEarlyConfig.readEarly();
        assertEquals(List.of(expected), List.of(values.enabled, values.disabledFolderSuffix, values.maxScanDepth,
                values.logIndividualSubfolders, values.logEmptySubfolders, values.warnOnDuplicateJarNames,
                values.enableConnectorIntegration));
    }

    /** Turns every value to one that is not its default; returns how many there were. */
    private static int changeEveryValue(Config config) {
        int changed = 0;
        for (Config.Entry entry : config.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Config section) {
                changed += changeEveryValue(section);
                continue;
            }
            // A boolean is negated, a string becomes "-edited", and anything else becomes 7.
            entry.setValue(value instanceof Boolean b ? !b : value instanceof String ? "-edited" : 7);
            // handed is only added after addPath returns, so a path whose addPath throws is not
            // recorded.
            changed++;
        }
        return changed;
    }

    private void locate() {
        for (IModFileCandidateLocator locator : ServiceLoader.load(IModFileCandidateLocator.class)) {
            locator.findCandidates(new ILaunchContext() {
            }, pipeline);
        }
    }

    private List<String> discover() {
        return ServiceLoader.load(ITransformerDiscoveryService.class).stream()
                .flatMap(service -> service.get().candidates(game, "client").stream())
                .map(NamedPath::name)
                .toList();
    }

    private List<ITransformationService.Resource> relay() {
        return ServiceLoader.load(ITransformationService.class).stream()
                .flatMap(service -> service.get().beginScanning(Launcher.environment(game)).stream())
                .toList();
    }

    private List<String> relayedNames() {
        return relay().stream()
                .flatMap(resource -> resource.resources().stream())
                .map(jar -> jar.paths().get(0).getFileName().toString())
                .toList();
    }

    private static String stderrOf(Runnable run) {
        PrintStream old = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Log checks see only what reaches System.err while run runs. The old stream is restored
        // even if run throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setErr(old);
        }
        return buffer.toString();
    }

    private void write(String relative, byte[] bytes) throws IOException {
        Path file = mods.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    private void writeConfig(String toml) throws IOException {
        Path file = game.resolve("config/ffmodsubfolders-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, toml);
    }

    private static byte[] modJar() throws IOException {
        return jar(null, Map.of("META-INF/neoforge.mods.toml", "[[mods]]\nmodId = \"example\"\n".getBytes()));
    }

    /** A LIBRARY wrapper that provides an early service and embeds nothing, so it is handed on whole. */
    private static byte[] libraryJar() throws IOException {
        return jar("LIBRARY", Map.of(SERVICE, new byte[0]));
    }

    private static byte[] jar(String fmlModType, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (fmlModType != null) {
            manifest.getMainAttributes().putValue("FMLModType", fmlModType);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
