package com.bratedex.ffmodsubfolders;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.TransformerDiscovererConstants;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;
import net.neoforged.neoforgespi.locating.IncompatibleFileReporting;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

/**
 * Scans the subfolders of /mods (recursively) for mod jars and hands them to
 * NeoForge's discovery pipeline.
 *
 * <p>The <code>mods</code> folder itself is not scanned by this locator; only its subfolders are.</p>
 *
 * <h3>Integration</h3>
 * Any jar found in a subfolder is handed to
 * {@link IDiscoveryPipeline#addPath} with {@link ModFileDiscoveryAttributes#DEFAULT},
 * so it goes through the same discovery as a jar sitting directly in /mods.
 * Early-service wrapper jars (see {@link #isEarlyServiceJar}) have their
 * embedded META-INF/jarjar mods relayed individually instead.
 *
 * <h3>Disabled folders</h3>
 * Folders whose name ends with {@code general.disabledFolderSuffix}
 * (case-insensitive) are skipped entirely, including everything nested
 * inside them, and a message naming the skipped folder is logged.
 *
 * <h3>Max scan depth</h3>
 * Scanning does not go deeper than {@code general.maxScanDepth} levels below
 * the mods root; a warning is logged once when that limit is reached.
 *
 * <h3>Sinytra Connector</h3>
 * Every scanned subfolder's absolute path is appended to the comma-delimited
 * {@value #CONNECTOR_ADDITIONAL_MODS_PROPERTY} system property, so Connector
 * can find Fabric mods placed in subfolders too.
 */
public class SubfolderModLocator implements IModFileCandidateLocator {
    private static final String CONNECTOR_ADDITIONAL_MODS_PROPERTY = "connector.additionalModLocations";

    /**
     * Temp copies of embedded jars (from relayed early-service wrapper jars)
     * that were handed off to the discovery pipeline. Files are marked
     * deleteOnExit and only removed on JVM shutdown.
     */
    private final List<Path> extractedEmbeddedJars = new ArrayList<>();

    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        // Values read just once, up front.
        FFModsSubfoldersEarlyConfig.EarlyValues earlyConfig = FFModsSubfoldersEarlyConfig.readEarly();

        if (!earlyConfig.enabled) {
            FFModsSubfoldersMod.LOGGER.info(
                    "[mod scan] Subfolder scanning is disabled via config (general.enabled=false) - only the top level of /mods will be scanned, exactly like vanilla NeoForge.");
            return;
        }

        Path mods = FMLPaths.MODSDIR.get();
        long scanStartTime = System.nanoTime();
        ScanStats stats = new ScanStats(earlyConfig);

        // Even though scanSubfolders already catches its own exceptions
        // per-folder, guard the entry point too so nothing unexpected can
        // propagate out of the locator.
        try {
            scanSubfolders(mods, mods, 0, context, pipeline, stats);
        } catch (Throwable t) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Unexpected error while scanning mods subfolders - the scan was stopped early. Mods found before this point are still loaded; mods further down the folder tree may be missing this session. This is likely a bug in FFModsSubfolders - please report it.",
                    t);
            stats.foldersWithErrors.add("(scan stopped early - see error logged above)");
        }

        // Connector relay and summary are isolated too - the native-mods scan
        // above has already completed, so a failure here must not undo it.
        if (earlyConfig.enableConnectorIntegration) {
            try {
                relayToSinytraConnector(stats.allSubfolders);
            } catch (Throwable t) {
                FFModsSubfoldersMod.LOGGER.error(
                        "[mod scan] Unexpected error while relaying subfolders to Sinytra Connector - Fabric mods in subfolders may not be found by Connector this session, but native mod loading above is unaffected. This is likely a bug in FFModsSubfolders - please report it.",
                        t);
            }
        } else {
            FFModsSubfoldersMod.LOGGER.debug(
                    "[mod scan] Sinytra Connector integration is disabled via config (sinytraConnector.enableConnectorIntegration=false) - skipping it.");
        }
        long elapsedMs = (System.nanoTime() - scanStartTime) / 1_000_000;
        try {
            logSummary(mods, stats, elapsedMs);
        } catch (Throwable t) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Failed to log the subfolder scan summary (the scan itself already completed above).",
                    t);
        }
    }

    /**
     * Recursively walks {@code dir} and hands every jar file it finds directly
     * inside each subfolder to the discovery pipeline.
     *
     * @param modsRoot the mods root folder, used for root-relative paths in
     *                 log messages
     * @param dir the folder currently being scanned
     * @param depth how many levels below {@code modsRoot} {@code dir} sits
     *              (the mods root itself is depth 0) - used to enforce the
     *              configured maximum scan depth
     */
    private void scanSubfolders(Path modsRoot, Path dir, int depth, ILaunchContext context,
            IDiscoveryPipeline pipeline, ScanStats stats) {
        // Symlink/junction loop protection: resolve this folder's real path
        // and make sure it hasn't been visited already this scan. Otherwise a
        // link pointing back at an ancestor would make the walk recurse
        // forever.
        Path resolved;
        try {
            // toRealPath follows links, so a junction and its target share one key in
            // visitedRealPaths; a folder whose real path cannot be resolved is skipped together
            // with everything below it.
            resolved = dir.toRealPath();
        } catch (IOException e) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Could not resolve the real path of '{}' ({}) - skipping this folder.",
                    dir, describe(e));
            stats.foldersWithErrors.add(dir.toString());
            return;
        }
        // Set.add returns false for a real path seen before, so a link back to an ancestor, or two
        // links to the same folder, is scanned once; the second path is logged and counted as an
        // error.
        if (!stats.visitedRealPaths.add(resolved)) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Possible symlink/junction loop detected: '{}' resolves to an already-visited real path ('{}'). Skipping it to avoid scanning forever.",
                    dir, resolved);
            stats.foldersWithErrors.add(dir.toString());
            return;
        }

        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                if (!Files.isDirectory(child)) {
                    continue;
                }
                String relative = modsRoot.relativize(child).toString();

                int childDepth = depth + 1;
                // Depth counts from the mods root as 0, so with maxScanDepth 2, mods/a (1) and
                // mods/a/b (2) are scanned and mods/a/b/c (3) is skipped with all its children; 0
                // scans no subfolder at all.
                if (childDepth > stats.config.maxScanDepth) {
                    // Warn once per scan, not once per skipped folder.
                    if (!stats.maxDepthWarned) {
                        FFModsSubfoldersMod.LOGGER.warn(
                                "[mod scan] Reached the configured maximum scan depth ({} level(s), see general.maxScanDepth) - '{}' and anything nested inside it were not scanned. Raise general.maxScanDepth if this folder structure is intentional.",
                                stats.config.maxScanDepth, relative);
                        stats.maxDepthWarned = true;
                    }
                    continue;
                }

                // A disabled folder is neither recursed into nor added to allSubfolders, so none
                // of its descendants reach the pipeline or the Connector property, even ones
                // without the suffix.
                if (isDisabled(child, stats.config.disabledFolderSuffix)) {
                    // The count walks the whole disabled tree only for the log message; -1 means
                    // the walk failed and selects the message without a number.
                    long disabledJarCount = countJarsRecursively(child);
                    if (disabledJarCount >= 0) {
                        FFModsSubfoldersMod.LOGGER.info(
                                "[mod scan] Skipping disabled subfolder: {} ({} jar file(s) inside will not be loaded)",
                                relative, disabledJarCount);
                    } else {
                        FFModsSubfoldersMod.LOGGER.info(
                                "[mod scan] Skipping disabled subfolder: {}", relative);
                    }
                    stats.disabledSubfolders++;
                    continue;
                } else if (!isVisited(child, stats)) {
                    stats.subfoldersFound++;
                    // allSubfolders gets only folders that passed the depth and suffix checks,
                    // including ones whose jar scan later throws, so Connector still sees them.
                    stats.allSubfolders.add(child);
                    // This listing is separate from the one in scanFolderJars; its count and
                    // duplicate-name tracking can differ from what is actually handed off if the
                    // folder changes in between.
                    int jarCount = countAndTrackJars(modsRoot, child, stats);

                    if (jarCount == 0) {
                        if (stats.config.logEmptySubfolders) {
                            FFModsSubfoldersMod.LOGGER.info(
                                    "[mod scan] Subfolder contains no jar files (yet): {}", relative);
                        } else {
                            // Same information, only visible with debug
                            // logging enabled.
                            FFModsSubfoldersMod.LOGGER.debug(
                                    "[mod scan] Subfolder contains no jar files (yet): {}", relative);
                        }
                        // Still recurse below - jars may live deeper even if
                        // this particular folder looks empty at its top level.
                    } else if (stats.config.logIndividualSubfolders) {
                        FFModsSubfoldersMod.LOGGER.info("[mod scan] Scanning mods subfolder: {} ({} jar file{} found)",
                                relative, jarCount, jarCount == 1 ? "" : "s");
                    }

                    // Isolated per-folder: one bad folder must not stop the
                    // scan of every folder after it.
                    try {
                        scanFolderJars(modsRoot, child, pipeline, stats);
                    } catch (Exception e) {
                        FFModsSubfoldersMod.LOGGER.error(
                                "[mod scan] Failed to scan subfolder '{}' ({}). Mods directly inside this subfolder will not be loaded until this is fixed. Mods in its own subfolders will still be attempted separately.",
                                relative, describeAny(e), e);
                        stats.foldersWithErrors.add(relative);
                    }
                }

                // Recurse even if scanning this folder's jars threw - one
                // folder's error must not hide the folders underneath it. A link to a folder
                // already scanned skipped the branch above, so its jars are not handed off again;
                // the visited check in the recursive call logs it.
                scanSubfolders(modsRoot, child, childDepth, context, pipeline, stats);
            }
        } catch (IOException e) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Failed to list directory '{}' while scanning mods subfolders ({}).",
                    dir, describe(e), e);
            stats.foldersWithErrors.add(dir.toString());
        }
    }

    /**
     * Appends every scanned subfolder's absolute path to Sinytra Connector's
     * additional-mod-locations system property, keeping any entries already
     * listed there, so its Fabric discovery finds mods in subfolders too.
     *
     * <p>The property is comma-delimited, so paths containing a comma cannot
     * be passed and are only reported in a warning.
     */
    private void relayToSinytraConnector(List<Path> scannedSubfolders) {
        if (scannedSubfolders.isEmpty()) {
            return;
        }

        List<String> newEntries = new ArrayList<>();
        List<String> rejectedEntries = new ArrayList<>();
        for (Path subfolder : scannedSubfolders) {
            String entry = subfolder.toAbsolutePath().toString();
            // commas would split the path in the comma-delimited property
            if (entry.contains(","))
                rejectedEntries.add(entry);
            else
                newEntries.add(entry);
        }

        if (!rejectedEntries.isEmpty()) {
            FFModsSubfoldersMod.LOGGER.warn(
                    "[mod scan] {} subfolder path(s) contain a comma and cannot be passed to Sinytra Connector's '{}' system property (it's comma-delimited) - Fabric mods in these subfolders will NOT be found by Connector unless the folder is renamed without a comma: {}",
                    rejectedEntries.size(), CONNECTOR_ADDITIONAL_MODS_PROPERTY, rejectedEntries);
        }
        if (newEntries.isEmpty()) {
            return;
        }

        // LinkedHashSet keeps existing entries first in their order and drops exact duplicates, so
        // rerunning with the same folders leaves the property unchanged.
        Set<String> merged = new LinkedHashSet<>();
        try {
            String existing = System.getProperty(CONNECTOR_ADDITIONAL_MODS_PROPERTY, "");
            // The default "" splits into one empty string, which isBlank filters out, so an unset
            // property yields only the new entries.
            for (String existingEntry : existing.split(",")) {
                if (!existingEntry.isBlank()) {
                    merged.add(existingEntry);
                }
            }
            merged.addAll(newEntries);
            System.setProperty(CONNECTOR_ADDITIONAL_MODS_PROPERTY, String.join(",", merged));
        } catch (SecurityException e) {
            // Only reachable when a security manager or sandboxed launcher
            // restricts system property access.
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Could not read/write the '{}' system property ({}) - something in this Java process (a security manager, or a sandboxed launcher) is blocking system property access. Fabric mods in subfolders will NOT be found by Sinytra Connector this session; native mod loading is unaffected.",
                    CONNECTOR_ADDITIONAL_MODS_PROPERTY, e.toString());
            return;
        }

        FFModsSubfoldersMod.LOGGER.info(
                "[mod scan] Added {} subfolder(s) to Sinytra Connector's '{}' system property so it can find Fabric mods placed in subfolders too.",
                newEntries.size(), CONNECTOR_ADDITIONAL_MODS_PROPERTY);
    }

    /** Case-insensitive check - "Mod Name.DISABLED" should match just like ".disabled". */
    private static boolean isDisabled(Path directory, String suffix) {
        return directory.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT));
    }

    /** True when {@code folder} resolves to a real path already scanned; an unresolvable one is not. */
    private static boolean isVisited(Path folder, ScanStats stats) {
        try {
            return stats.visitedRealPaths.contains(folder.toRealPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** Hands off every regular .jar file found directly in {@code folder} to the pipeline. */
    private void scanFolderJars(Path modsRoot, Path folder,
            IDiscoveryPipeline pipeline, ScanStats stats) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (Path file : files) {
                // isRegularFile follows links, so a linked jar is handed off while directories and
                // broken links are skipped.
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                String name = file.getFileName().toString();
                if (name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    String relativeJar = modsRoot.relativize(file).toString();
                    try {
                        // Some "mods" are really an early-service wrapper that
                        // JarJars the real mod jar. Relay its embedded jars
                        // individually so the actual mod still installs.
                        if (relayEmbeddedModsFromServiceJar(file, relativeJar, pipeline, stats)) {
                            continue;
                        }

                        pipeline.addPath(file, ModFileDiscoveryAttributes.DEFAULT, IncompatibleFileReporting.WARN_ALWAYS);
                        stats.jarsHandedOff++;
                    } catch (Exception e) {
                        // One failing jar must not stop the rest of the
                        // folder; Errors are left to the outer guard in
                        // findCandidates.
                        FFModsSubfoldersMod.LOGGER.error(
                                "[mod scan] Failed to hand off '{}' ({}). This jar will not be loaded until this is fixed.",
                                relativeJar, describeAny(e), e);
                        stats.foldersWithErrors.add(relativeJar);
                    }
                }
            }
        } catch (final IOException e) {
            // A listing failure escapes as an unchecked exception so the per-folder catch in
            // scanSubfolders records the folder and continues.
            throw new RuntimeException(e);
        }
    }

    /**
     * If {@code jar} is an early-services wrapper, relays each top-level mod
     * jar stored under META-INF/jarjar as its own candidate. Returns true when
     * the jar was handled here (caller must not hand the wrapper itself to addPath).
     */
    private boolean relayEmbeddedModsFromServiceJar(Path jar, String relativeJar, IDiscoveryPipeline pipeline, ScanStats stats) {
        // The service-layer check runs before opening the jar so ordinary mod jars are never read
        // twice here.
        if (!isEarlyServiceJar(jar)) {
            return false;
        }

        try (JarFile serviceJar = new JarFile(jar.toFile())) {
            Manifest manifest = serviceJar.getManifest();
            if (manifest == null) {
                return false;
            }
            // Only wrappers whose manifest says FMLModType LIBRARY are unpacked; any other
            // service-layer jar returns false and goes through addPath as a whole.
            if (!"LIBRARY".equalsIgnoreCase(manifest.getMainAttributes().getValue("FMLModType"))) {
                return false;
            }

            List<JarEntry> embeddedMods = serviceJar.stream()
                    .filter(entry -> !entry.isDirectory())
                    .filter(entry -> isEmbeddedJarJarEntry(entry.getName()))
                    .toList();

            // A wrapper with nothing under META-INF/jarjar is treated as a normal jar and handed
            // off whole.
            if (embeddedMods.isEmpty()) {
                return false;
            }

            FFModsSubfoldersMod.LOGGER.info(
                    "[mod scan] Relaying {} embedded mod jar(s) from early-service wrapper '{}'",
                    embeddedMods.size(), relativeJar);

            for (JarEntry embedded : embeddedMods) {
                Path extracted = extractEmbeddedJar(serviceJar, embedded);
                // The temp file is kept in the list even when addPath rejects it; it is still only
                // deleted at JVM exit.
                extractedEmbeddedJars.add(extracted);

                Optional<IModFile> handled = pipeline.addPath(extracted, ModFileDiscoveryAttributes.DEFAULT, IncompatibleFileReporting.WARN_ALWAYS);
                // An empty Optional means the pipeline did not accept the file; it is not counted
                // in jarsHandedOff.
                if (handled.isEmpty()) {
                    FFModsSubfoldersMod.LOGGER.warn(
                            "[mod scan] Embedded jar '{}' inside '{}' was not accepted as a mod file.",
                            embedded.getName(), relativeJar);
                    continue;
                }
                FFModsSubfoldersMod.LOGGER.info(
                        "[mod scan] Embedded mod from '{}': {}", relativeJar, embedded.getName());
                stats.jarsHandedOff++;
            }
            return true;
        } catch (Exception e) {
            FFModsSubfoldersMod.LOGGER.error(
                    "[mod scan] Failed to relay embedded mods from early-service wrapper '{}' ({}). Mods packed inside this jar (for example Sodium's actual mod, if this is a Sodium NeoForge wrapper) will not be installed this session.",
                    relativeJar, describeAny(e), e);
            stats.foldersWithErrors.add(relativeJar);
            // It IS a wrapper - do not fall back to DEFAULT for it.
            return true;
        }
    }

    /**
     * Extracts an embedded jar to a temp file that can outlive the source
     * JarFile. It is marked {@code deleteOnExit} so it is removed once the
     * JVM shuts down.
     */
    private static Path extractEmbeddedJar(JarFile serviceJar, JarEntry embedded) throws IOException {
        // Only the last path segment is used, so "META-INF/jarjar/x.jar" becomes a temp file
        // ending in "-x.jar", keeping the .jar suffix.
        String fileName = Path.of(embedded.getName()).getFileName().toString();
        Path target = Files.createTempFile("ffmodsubfolders-", "-" + fileName);
        // Registered before the copy so a failed copy still leaves no stray temp file after
        // shutdown.
        target.toFile().deleteOnExit();
        try (InputStream in = serviceJar.getInputStream(embedded)) {
            // REPLACE_EXISTING is needed because createTempFile already made an empty file at
            // target.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Direct children of META-INF/jarjar only (not nested folders). */
    private static boolean isEmbeddedJarJarEntry(String entryName) {
        final String prefix = "META-INF/jarjar/";
        if (!entryName.startsWith(prefix) || !entryName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return false;
        }
        String remainder = entryName.substring(prefix.length());
        // The remainder check rejects the bare folder entry and nested entries;
        // "META-INF/jarjar/a/b.jar" fails on the '/', so only direct children are relayed.
        return !remainder.isEmpty() && remainder.indexOf('/') < 0 && remainder.indexOf('\\') < 0;
    }

    /**
     * Asks NeoForge whether this jar is meant to be loaded in the service
     * layer; any failure counts as "no".
     */
    private static boolean isEarlyServiceJar(Path jar) {
        try {
            return TransformerDiscovererConstants.shouldLoadInServiceLayer(jar);
        } catch (Exception e) {
            // Any failure, such as an unreadable jar, counts as not a service jar so the file
            // falls through to the normal addPath handoff.
            return false;
        }
    }

    /**
     * Total number of .jar files anywhere under {@code folder} (for disabled
     * folder reporting only). Returns -1 on an I/O error so the caller can
     * log a simpler message instead of a wrong number.
     */
    private static long countJarsRecursively(Path folder) {
        // Files.walk must be closed, hence try-with-resources; Files.walk does not follow links by
        // default.
        try (Stream<Path> stream = Files.walk(folder)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString()
                            .toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .count();
        } catch (IOException | UncheckedIOException e) {
            // Files.walk reports a failure below the top folder as an UncheckedIOException.
            return -1;
        }
    }

    /**
     * Counts the jar files directly inside {@code folder} for log messages,
     * records their names for the end-of-scan duplicate-name report, and
     * warns about 0-byte jars.
     */
    private int countAndTrackJars(Path modsRoot, Path folder, ScanStats stats) {
        int count = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (Path file : files) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                if (!file.getFileName().toString()
                        .toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                count++;
                String relative = modsRoot.relativize(file).toString();
                try {
                    // The size only feeds a warning; a 0-byte jar is still counted and still
                    // handed off later.
                    if (Files.size(file) == 0) {
                        FFModsSubfoldersMod.LOGGER.warn(
                                "[mod scan] '{}' is a 0-byte jar file - NeoForge will likely reject it. This usually means a download was interrupted or the file got corrupted while copying.",
                                relative);
                    }
                } catch (IOException ignored) {
                    // Non-critical - the size check only feeds a warning.
                }
                // Keys are lower-cased so "Mod.jar" and "mod.jar" in two folders count as the same
                // name; TreeMap sorts the duplicate report by name.
                stats.jarNameToLocations
                        .computeIfAbsent(file.getFileName().toString().toLowerCase(Locale.ROOT),
                                k -> new ArrayList<>())
                        .add(relative);
            }
        } catch (IOException e) {
            // Purely informational - the jar handoff in scanFolderJars lists
            // the directory again independently.
            FFModsSubfoldersMod.LOGGER.warn(
                    "[mod scan] Could not list jar files in '{}' for logging purposes ({}). This does not stop the actual mod scan of this folder.",
                    modsRoot.relativize(folder), describe(e));
        }
        return count;
    }

    private void logSummary(Path root, ScanStats stats, long elapsedMs) {
        FFModsSubfoldersMod.LOGGER.info(
                "[mod scan] Subfolder mod scan complete: {} subfolder(s) found under '{}', {} jar file(s) handed off to NeoForge for loading, in {}ms.",
                stats.subfoldersFound, root, stats.jarsHandedOff, elapsedMs);

        if (stats.disabledSubfolders > 0) {
            FFModsSubfoldersMod.LOGGER.info(
                    "[mod scan] {} subfolder(s) skipped because their name ends with '{}'.",
                    stats.disabledSubfolders, stats.config.disabledFolderSuffix);
        }
        if (!stats.foldersWithErrors.isEmpty()) {
            FFModsSubfoldersMod.LOGGER.warn(
                    "[mod scan] {} subfolder(s) had errors during scanning and may be missing mods as a result - see the [mod scan] errors logged above for details: {}",
                    stats.foldersWithErrors.size(), stats.foldersWithErrors);
        }

        // The same filename in more than one subfolder usually means a mod
        // was installed more than once; list every location. The map is
        // always populated - only this report is gated on config.
        if (stats.config.warnOnDuplicateJarNames) {
            for (Map.Entry<String, List<String>> entry : stats.jarNameToLocations.entrySet()) {
                List<String> locations = entry.getValue();
                // Only names seen in more than one place are reported; jars directly in the mods
                // root are never tracked, so they cannot take part.
                if (locations.size() > 1) {
                    FFModsSubfoldersMod.LOGGER.warn(
                            "[mod scan] Found {} jar files named '{}' in different subfolders - this is likely the same mod installed more than once, which can cause duplicate-mod or version-conflict errors: {}",
                            locations.size(), entry.getKey(), locations);
                }
            }
        }
    }

    /**
     * Human-readable description for common I/O failure causes, so a logged
     * error explains the likely reason rather than only repeating the
     * exception class.
     */
    private static String describe(IOException e) {
        String base = e.getClass().getSimpleName()
                + (e.getMessage() != null ? ": " + e.getMessage() : "");

        // The hints only append to the class name and message, so the original cause always stays
        // visible.
        if (e instanceof AccessDeniedException) {
            return base + " - check that Minecraft has permission to read this file/folder";
        }
        if (e instanceof NoSuchFileException) {
            return base + " - the file or folder may have been deleted or moved while scanning";
        }
        if (e instanceof FileSystemLoopException) {
            return base + " - this looks like a symlink loop";
        }
        return base;
    }

    /**
     * Same idea as {@link #describe(IOException)}, for any {@link Exception}
     * caught by the per-jar and per-folder catch blocks.
     */
    private static String describeAny(Exception e) {
        // IOExceptions get the specific hints from describe; anything else gets only class name
        // and message.
        if (e instanceof IOException ioe) {
            return describe(ioe);
        }
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }

    /** Mutable, single-pass statistics collected while walking the folder tree. */
    private static final class ScanStats {
        final FFModsSubfoldersEarlyConfig.EarlyValues config;
        int subfoldersFound = 0;
        int jarsHandedOff = 0;
        int disabledSubfolders = 0;
        boolean maxDepthWarned = false;
        /**
         * Holds real paths, not the paths as walked, which is what makes the loop check work
         * across links.
         */
        final Set<Path> visitedRealPaths = new HashSet<>();
        final List<String> foldersWithErrors = new ArrayList<>();
        final Map<String, List<String>> jarNameToLocations = new TreeMap<>();
        final List<Path> allSubfolders = new ArrayList<>();
        ScanStats(FFModsSubfoldersEarlyConfig.EarlyValues config) {
            this.config = config;
        }
    }

    @Override
    public String toString() {
        return "subfolder mod locator";
    }
}
