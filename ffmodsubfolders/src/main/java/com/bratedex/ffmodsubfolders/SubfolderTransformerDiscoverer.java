/*
 * Finds jars in subfolders of the mods directory that provide one of the launcher's early service
 * types, and returns them as NamedPath candidates for transformer discovery. The two-argument
 * candidates first tries to set up FMLPaths from the game directory, then delegates to the
 * one-argument version. That version reads the early config, resolves the mods folder and runs
 * scanSubfolders. The recursion shares one ScanStats object that holds the config, a
 * visited-real-path set and counters, and logSummary reports these once the scan finishes. Errors
 * at every level are logged and counted rather than thrown, so candidates returns the list
 * gathered so far even when something goes wrong.
 */
package com.bratedex.ffmodsubfolders;

import cpw.mods.jarhandling.JarContents;
import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ITransformerDiscoveryService;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.TransformerDiscovererConstants;

/**
 * Finds early-service jars in subfolders of the mods directory and hands them to the launcher as
 * transformer-discovery candidates. Jars directly in {@code /mods} are not relayed, and any subfolder
 * whose name ends with the configured disabled suffix is skipped together with everything inside it.
 */
public class SubfolderTransformerDiscoverer implements ITransformerDiscoveryService {

    @Override
    public List<NamedPath> candidates(Path gameDirectory, String launchTarget) {
        try {
            // Initialising FMLPaths against gameDirectory gives MODSDIR.get() in the one-argument
            // method a chance to return the configured mods folder.
            FMLPaths.loadAbsolutePaths(gameDirectory);
        } catch (Throwable e) {
            // MODSDIR may not be resolvable yet - candidates(Path) falls back to gameDirectory/mods.
        }
        return candidates(gameDirectory);
    }

    @Override
    public List<NamedPath> candidates(Path gameDirectory) {
        // Created before the try so the catch block can report its size and still return the
        // partial result.
        List<NamedPath> found = new ArrayList<>();
        try {
            FFModsSubfoldersEarlyConfig.EarlyValues config = FFModsSubfoldersEarlyConfig.readEarly();
            if (!config.enabled) {
                FFModsSubfoldersMod.LOGGER.debug("[early-service scan] Subfolder scanning is disabled via config (general.enabled=false) - skipping the early-service scan too.");
                return found;
            }

            Path modsDir = FMLPaths.MODSDIR.get();
            if (modsDir == null && gameDirectory != null) {
                // The fallback is made absolute and normalized, so that relativize calls and log
                // lines use a consistent, clean path.
                modsDir = gameDirectory.resolve("mods").toAbsolutePath().normalize();
            }
            if (modsDir == null) {
                return found;
            }

            // Integer division truncates to milliseconds; for example, 2,500,000 ns elapsed is
            // reported as 2 ms.
            long startNanos = System.nanoTime();
            // A new ScanStats is made on each call, so counters and the visited set never carry
            // over between scans.
            ScanStats stats = new ScanStats(config);
            scanSubfolders(modsDir, modsDir, 0, found, stats);
            long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
            logSummary(modsDir, found, stats, elapsedMs);
        } catch (Throwable t) {
            // Log in as much detail as possible, but never rethrow.
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Unexpected error while scanning mods subfolders for early services - the scan was stopped early. Returning {} early-service jar(s) found before the error; anything past this point in the scan (for example a graphics/driver bootstrap like Sodium's, if not yet found) may not run this session. This is likely a bug in FFModsSubfolders - please report it.",
                    found.size(), t);
        }
        return found;
    }

    /**
     * @param depth the depth of {@code dir} relative to {@code modsDir} - 0 for {@code modsDir} itself,
     * 1 for its direct subfolders, and so on.
     */
    private void scanSubfolders(Path modsDir, Path dir, int depth, List<NamedPath> found, ScanStats stats) {
        Path realDir;
        try {
            realDir = dir.toRealPath();
        } catch (IOException e) {
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Could not resolve the real path of '{}' ({}) - skipping this folder.", dir, describe(e));
            stats.errors++;
            return;
        }
        // Set.add returns false when the real path was already scanned; this is treated as a loop,
        // logged as an error and counted.
        if (!stats.visitedRealPaths.add(realDir)) {
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Possible symlink/junction loop detected: '{}' resolves to an already-visited real path ('{}'). Skipping it to avoid scanning forever.", dir, realDir);
            stats.errors++;
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String relative = modsDir.relativize(entry).toString();
                    int entryDepth = depth + 1;
                    if (entryDepth > stats.config.maxScanDepth) {
                        // maxDepthWarned limits this warning to the first too-deep folder in a
                        // scan, however many folders exceed the limit.
                        if (!stats.maxDepthWarned) {
                            FFModsSubfoldersMod.LOGGER.warn("[early-service scan] Reached the configured maximum scan depth ({} level(s), see general.maxScanDepth) - '{}' and anything nested inside it were not scanned for early-service jars. Raise general.maxScanDepth if this folder structure is intentional.", stats.config.maxScanDepth, relative);
                            stats.maxDepthWarned = true;
                        }
                        continue;
                    }
                    // Disabled folders are counted for the summary and never descended into, so
                    // jars nested below them are also ignored.
                    if (isDisabled(entry, stats.config.disabledFolderSuffix)) {
                        FFModsSubfoldersMod.LOGGER.info("[early-service scan] Skipping disabled subfolder (and everything nested inside it): {}", relative);
                        stats.disabledSubfolders++;
                        continue;
                    }
                    scanSubfolders(modsDir, entry, entryDepth, found, stats);
                    continue;
                }

                // Only jars inside subfolders are relayed; top-level entries in /mods are skipped.
                if (dir.equals(modsDir)) {
                    continue;
                }

                if (!isJarFile(entry)) {
                    continue;
                }

                // Counts every .jar found in a subfolder, including empty ones and ones whose
                // inspection later fails.
                stats.jarsChecked++;
                String relative = modsDir.relativize(entry).toString();
                try {
                    if (Files.size(entry) == 0) {
                        FFModsSubfoldersMod.LOGGER.warn("[early-service scan] '{}' is a 0-byte jar file - skipping it. This usually means a download was interrupted or the file got corrupted while copying.", relative);
                        stats.emptyJarsSkipped++;
                        continue;
                    }

                    // Detection reads the jar's declared service providers rather than a manifest
                    // attribute; an empty list means the jar is not an early-service jar.
                    List<String> serviceTypes = detectServiceTypes(entry);
                    if (!serviceTypes.isEmpty()) {
                        FFModsSubfoldersMod.LOGGER.info("[early-service scan] Relaying early-service jar from subfolder: {} (provides: {})", relative, serviceTypes);
                        // The NamedPath name is just the file name, so jars with the same name in
                        // different subfolders get the same name.
                        found.add(new NamedPath(entry.getFileName().toString(), entry));
                        stats.earlyServiceJarsFound.add(relative);
                        for (String type : serviceTypes) {
                            // computeIfAbsent creates each service type's list on first use; the
                            // TreeMap keeps types alphabetically ordered for the summary.
                            stats.serviceTypeToJars.computeIfAbsent(type, k -> new ArrayList<>()).add(relative);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from sizing or reading the jar lands here; the jar is not
                    // relayed, and scanning continues with the next entry.
                    FFModsSubfoldersMod.LOGGER.error("[early-service scan] Failed to inspect '{}' ({}). If this jar provides an early hook (for example a graphics/driver bootstrap like Sodium's), it will not run this session.", relative, describeAny(e), e);
                    stats.errors++;
                }
            }
        } catch (IOException e) {
            FFModsSubfoldersMod.LOGGER.error("[early-service scan] Failed to list directory '{}' while scanning mods subfolders for early services ({}).", dir, describe(e), e);
            stats.errors++;
        }
    }

    private static List<String> detectServiceTypes(Path jar) throws IOException {
        // toList() runs the stream fully inside the try, so the result is complete before
        // JarContents is closed.
        try (JarContents contents = JarContents.of(jar)) {
            JarMetadata metadata = JarMetadata.from(contents);
            // Keeps only provider service names listed in TransformerDiscovererConstants.SERVICES,
            // shortens each to its simple name, removes duplicates and sorts them.
            return metadata.providers().stream()
                    .map(SecureJar.Provider::serviceName)
                    .filter(TransformerDiscovererConstants.SERVICES::contains)
                    .map(SubfolderTransformerDiscoverer::simpleServiceName)
                    .distinct()
                    .sorted()
                    .toList();
        }
    }

    private static String simpleServiceName(String fullyQualifiedName) {
        int lastDot = fullyQualifiedName.lastIndexOf('.');
        // For example, "a.b.ImmediateWindowProvider" becomes "ImmediateWindowProvider"; a name
        // without a dot is returned unchanged.
        return lastDot >= 0 ? fullyQualifiedName.substring(lastDot + 1) : fullyQualifiedName;
    }

    private static boolean isJarFile(Path path) {
        return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    private static boolean isDisabled(Path directory, String suffix) {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the system's default
        // locale.
        return directory.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT));
    }

    /**
     * Logs the scan totals, which jars provide each service type, and warnings for skipped jars,
     * errors and multiple window providers.
     */
    private void logSummary(Path modsDir, List<NamedPath> found, ScanStats stats, long elapsedMs) {
        FFModsSubfoldersMod.LOGGER.info("[early-service scan] Subfolder early-service scan complete: {} jar file(s) checked under '{}', {} early-service jar(s) found, in {}ms.",
                stats.jarsChecked, modsDir, stats.earlyServiceJarsFound.size(), elapsedMs);
        if (stats.disabledSubfolders > 0) {
            FFModsSubfoldersMod.LOGGER.info("[early-service scan] {} subfolder(s) skipped because their name ends with '{}'.", stats.disabledSubfolders, stats.config.disabledFolderSuffix);
        }

        for (Map.Entry<String, List<String>> entry : stats.serviceTypeToJars.entrySet()) {
            String type = entry.getKey();
            List<String> jars = entry.getValue();
            FFModsSubfoldersMod.LOGGER.info("[early-service scan]  - {}: provided by {}", type, jars);
            // Warns only when two or more subfolder jars provide ImmediateWindowProvider; a single
            // provider is just listed above.
            if (type.equals("ImmediateWindowProvider") && jars.size() > 1) {
                FFModsSubfoldersMod.LOGGER.warn("[early-service scan] {} jar(s) in subfolders provide an ImmediateWindowProvider ({}). Only one early-window provider can be active at a time - NeoForge picks it via the 'earlywindow.provider' config setting (there may also be a candidate at the top level of /mods that isn't shown here). If the wrong splash screen shows up (or none does), check that setting and/or remove the extra provider.", jars.size(), jars);
            }
        }

        if (stats.emptyJarsSkipped > 0) {
            FFModsSubfoldersMod.LOGGER.warn("[early-service scan] Skipped {} empty (0-byte) jar file(s) - see the warnings logged above for which ones.", stats.emptyJarsSkipped);
        }
        if (stats.errors > 0) {
            FFModsSubfoldersMod.LOGGER.warn("[early-service scan] {} error(s) occurred while scanning mods subfolders for early services - see the [early-service scan] errors logged above. Affected jars may be missing important early setup (for example a graphics/driver bootstrap).", stats.errors);
        }
    }

    /**
     * Mutable tallies passed through the recursive scan.
     */
    private static final class ScanStats {
        /**
         * The early config read at the start of the scan; it supplies maxScanDepth and
         * disabledFolderSuffix to every recursion level.
         */
        final FFModsSubfoldersEarlyConfig.EarlyValues config;
        int jarsChecked = 0;
        int emptyJarsSkipped = 0;
        int disabledSubfolders = 0;
        int errors = 0;
        boolean maxDepthWarned = false;
        /**
         * Holds the real paths of directories already scanned; the recursion uses it to detect
         * loops.
         */
        final Set<Path> visitedRealPaths = new HashSet<>();
        /**
         * Relative paths of relayed jars; their count is the "found" total in the summary.
         */
        final List<String> earlyServiceJarsFound = new ArrayList<>();
        /**
         * Maps each simple service name to the relative paths of the jars providing it.
         */
        final Map<String, List<String>> serviceTypeToJars = new TreeMap<>();

        ScanStats(FFModsSubfoldersEarlyConfig.EarlyValues config) {
            this.config = config;
        }
    }

    /**
     * @return a human-readable description of an {@link IOException}, appending a hint for the most
     * common real-world causes - permission denied, a file deleted/moved mid-scan, or a symlink loop.
     */
    private static String describe(IOException e) {
        // Produces the class name alone when the message is null, otherwise the class name, a
        // colon and the message.
        String base = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        if (e instanceof AccessDeniedException) {
            return base + " - check that Minecraft has permission to read this file";
        }
        if (e instanceof NoSuchFileException) {
            return base + " - the file may have been deleted or moved while scanning";
        }
        if (e instanceof FileSystemLoopException) {
            return base + " - this looks like a symlink loop";
        }
        return base;
    }

    private static String describeAny(Exception e) {
        // IOExceptions get the cause-specific hints from describe; any other exception gets only
        // its class name and message.
        if (e instanceof IOException ioException) {
            return describe(ioException);
        }
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }

    @Override
    public String toString() {
        return "subfolder transformer discoverer";
    }
}
