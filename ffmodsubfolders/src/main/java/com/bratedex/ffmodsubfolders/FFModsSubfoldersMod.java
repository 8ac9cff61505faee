package com.bratedex.ffmodsubfolders;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Entry point of the Subfolder Mods NeoForge mod.
 *
 * <p>The actual work is done by {@link SubfolderModLocator}, which scans the subfolders inside the
 * regular <code>mods</code> folder and feeds every mod it finds into the NeoForge mod discovery
 * pipeline. This class only registers the config and logs a small startup message.</p>
 */
@Mod(FFModsSubfoldersMod.MODID)
public class FFModsSubfoldersMod {

    /**
     * Must match the mod id declared in the mod metadata, or loading fails.
     */
    public static final String MODID = "ffmodsubfolders";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FFModsSubfoldersMod(ModContainer modContainer) {
        // Registering the spec makes NeoForge create and load the TOML file; the early reader only
        // sees those values on the next launch.
        modContainer.registerConfig(ModConfig.Type.COMMON, FFModsSubfoldersConfig.SPEC);
        // Logged once when the mod class is constructed; the subfolder scan itself runs earlier,
        // in the locator during discovery.
        LOGGER.info("Subfolder Mods active - mods placed in subfolders of the mods directory will be loaded, including their early startup hooks (see the [mod scan] and [early-service scan] summaries logged earlier in this log for details).");
    }
}
