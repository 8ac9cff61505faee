/*
 * Scans subfolders of the mods directory during launcher scanning and returns the service-layer
 * jars whose manifest says FMLModType LIBRARY as a single PLUGIN-layer resource. beginScanning
 * reads the early config and resolves the mods folder, falling back to the game directory's "mods"
 * folder. It then calls collectWrappers, which recurses depth-first and shares one visited set of
 * real paths and one output list across all calls. Any failure is logged and swallowed, so the
 * launcher gets whatever was collected before the error, or an empty list. The other service
 * methods do nothing, and no transformers are registered.
 */
package com.bratedex.ffmodsubfolders;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.TransformerDiscovererConstants;

import org.jetbrains.annotations.NotNull;

/**
 * Places service-layer wrapper jars found in subfolders of the mods directory on the PLUGIN layer as
 * well, so their classes are visible to mods.
 *
 * Only wrappers whose manifest declares {@code FMLModType: LIBRARY} are relayed; jars directly in
 * {@code /mods} and subfolders ending with the configured disabled suffix are skipped.
 */
public class SubfolderServiceJarRelayer implements ITransformationService {

    @Override
    public @NotNull String name() {
        return "ffmodsubfolders";
    }

    @Override
    public void initialize(IEnvironment environment) {
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException {
    }

    @Override
    public @NotNull List<? extends ITransformer<?>> transformers() {
        // No class transformers are registered; the service contributes only through the resource
        // returned by beginScanning.
        return List.of();
    }

    @Override
    public List<Resource> beginScanning(IEnvironment environment) {
        // Declared outside the try so jars collected before a thrown error are still returned
        // after the catch.
        List<SecureJar> wrappers = new ArrayList<>();
        try {
            FFModsSubfoldersEarlyConfig.EarlyValues config = FFModsSubfoldersEarlyConfig.readEarly();
            if (!config.enabled) {
                return List.of();
            }

            // The GAMEDIR property may be absent; orElse(null) lets the null check below decide
            // whether the fallback is possible.
            Path gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElse(null);
            Path modsDir = FMLPaths.MODSDIR.get();
            // The fallback is used only when MODSDIR yields null and a game directory is known.
            if (modsDir == null && gameDir != null) {
                modsDir = gameDir.resolve("mods");
            }
            // A missing mods folder, or a path that is not a directory, gives an empty result
            // rather than an error.
            if (modsDir == null || !Files.isDirectory(modsDir)) {
                return List.of();
            }

            // The mods folder is both the root and the current directory at depth 0, and a fresh
            // set tracks visited real paths for this whole scan.
            collectWrappers(modsDir, modsDir, 0, config, new HashSet<>(), wrappers);

            if (!wrappers.isEmpty()) {
                FFModsSubfoldersMod.LOGGER.info("[early-service scan] Placing {} early-service wrapper jar(s) from subfolders on the PLUGIN layer so their classes are visible to mods (needed by e.g. Sodium mixins).", wrappers.size());
            }
        } catch (Throwable t) {
            // Log in detail, but never rethrow.
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Failed to place subfolder early-service wrappers on the PLUGIN layer. Mods that embed their real code in a SERVICE wrapper (Sodium) may crash when their mixins cannot see wrapper classes.", t);
        }

        if (wrappers.isEmpty()) {
            return List.of();
        }
        // List.copyOf hands the launcher an unmodifiable snapshot of the collected jars.
        return List.of(new Resource(IModuleLayerManager.Layer.PLUGIN, List.copyOf(wrappers)));
    }

    private void collectWrappers(Path modsDir, Path dir, int depth, FFModsSubfoldersEarlyConfig.EarlyValues config,
                                 Set<Path> visited, List<SecureJar> out) {
        Path realDir;
        try {
            // Resolving symlinks makes two routes to the same folder compare equal; a folder whose
            // real path cannot be resolved is skipped without logging.
            realDir = dir.toRealPath();
        } catch (IOException e) {
            return;
        }
        // Set.add returns false for a real path already seen, which stops symlink or junction
        // loops and prevents relaying the same jar twice.
        if (!visited.add(realDir)) {
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    int entryDepth = depth + 1;
                    // With maxScanDepth 2, mods/a (depth 1) and mods/a/b (depth 2) are scanned,
                    // but mods/a/b/c (depth 3) is skipped along with everything inside it.
                    if (entryDepth > config.maxScanDepth) {
                        continue;
                    }
                    String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                    // Both sides are lowercased, so the suffix matches regardless of case, and the
                    // whole folder tree below a match is skipped.
                    if (name.endsWith(config.disabledFolderSuffix.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    collectWrappers(modsDir, entry, entryDepth, config, visited, out);
                    continue;
                }
                // Loose files directly in the mods folder are never relayed; at the root, only the
                // directory branch above does any work.
                if (dir.equals(modsDir)) {
                    continue;
                }
                if (!Files.isRegularFile(entry) || !entry.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                try {
                    // Zero-byte files are skipped before any attempt to open them as jars.
                    if (Files.size(entry) == 0) {
                        continue;
                    }
                    // Only jars that FML itself would place on the service layer are considered
                    // further.
                    if (TransformerDiscovererConstants.shouldLoadInServiceLayer(entry)) {
                        // Only LIBRARY-typed wrappers get the PLUGIN-layer relocation.
                        try (JarFile jarFile = new JarFile(entry.toFile())) {
                            Manifest manifest = jarFile.getManifest();
                            // A missing manifest, or an FMLModType other than LIBRARY (compared
                            // case-insensitively), skips the jar; try-with-resources closes the
                            // JarFile before the continue takes effect.
                            if (manifest == null || !"LIBRARY".equalsIgnoreCase(manifest.getMainAttributes().getValue("FMLModType"))) {
                                continue;
                            }
                        }
                        out.add(SecureJar.from(entry));
                        FFModsSubfoldersMod.LOGGER.info("[early-service scan] PLUGIN-layer wrapper: {}", modsDir.relativize(entry));
                    }
                } catch (Exception e) {
                    // A failure on one jar is logged, and the loop moves on to the next entry.
                    FFModsSubfoldersMod.LOGGER.error("[early-service scan] Failed to load '{}' as a PLUGIN-layer wrapper.", modsDir.relativize(entry), e);
                }
            }
        } catch (IOException e) {
            // A listing failure abandons only this directory; the caller's loop carries on with
            // its siblings.
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Failed to list '{}' while collecting PLUGIN-layer wrappers.", dir, e);
        }
    }
}
