package com.bratedex.ffmodsubfolders;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/**
 * NeoForge {@link IModFileCandidateLocator mod locator} which scans every subfolder of the regular
 * <code>mods</code> folder (searching recursively through all nested subfolders) for mod files.
 *
 * <p>The <code>mods</code> folder itself is not scanned by this locator; only its subfolders are.</p>
 */
public class SubfolderModLocator implements IModFileCandidateLocator {

    @Override
    public void findCandidates(final ILaunchContext context, final IDiscoveryPipeline pipeline) {
        // Starting at the mods folder itself, the first level scanned is its direct subfolders.
        final Path modsFolder = FMLPaths.MODSDIR.get();
        scanSubfolders(modsFolder, modsFolder, context, pipeline);
    }

    /**
     * Both folders are kept so log names stay relative to the mods folder, e.g. "mods subfolder:
     * a/b" for mods/a/b.
     */
    private void scanSubfolders(final Path modsFolder, final Path folder, final ILaunchContext context, final IDiscoveryPipeline pipeline) {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(folder)) {
            for (final Path child : children) {
                // Plain files are skipped here; only directories are handed to the folder locator.
                if (!Files.isDirectory(child)) {
                    continue;
                }

                String displayName = "mods subfolder: " + modsFolder.relativize(child);
                FFModsSubfoldersMod.LOGGER.info("Scanning {}", displayName);
                try {
                    // A failure in one folder is logged and skipped so other folders are still
                    // scanned.
                    IModFileCandidateLocator.forFolder(child.toFile(), displayName)
                            .findCandidates(context, pipeline);
                } catch (final Exception exception) {
                    FFModsSubfoldersMod.LOGGER.error("Failed to scan {}", displayName, exception);
                }

                // Descend into nested subfolders
                scanSubfolders(modsFolder, child, context, pipeline);
            }
        } catch (final IOException exception) {
            // An unreadable directory ends only this branch; sibling folders higher up keep
            // scanning.
            FFModsSubfoldersMod.LOGGER.error("Failed to list directory {} while scanning mods subfolders", folder, exception);
        }
    }

    @Override
    public String toString() {
        return "subfolder mod locator";
    }
}
