package com.bratedex.ffmodsubfolders;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Entry point of the Subfolder Mods NeoForge mod.
 *
 * <p>The actual work is done by {@link SubfolderModLocator}, which scans the subfolders inside the
 * regular <code>mods</code> folder and feeds every mod it finds into the NeoForge mod discovery
 * pipeline. This class only logs a small startup message.</p>
 */
@Mod(FFModsSubfoldersMod.MODID)
public class FFModsSubfoldersMod {

    /**
     * Must match the mod id declared in the mod metadata, or loading fails.
     */
    public static final String MODID = "subfoldermods";

    public static final Logger LOGGER = LogUtils.getLogger();

    public FFModsSubfoldersMod() {
        // Logged once when the mod class is constructed; the subfolder scan itself runs earlier,
        // in the locator during discovery.
        LOGGER.info("Subfolder Mods active - scanning subfolders of the mods directory for additional mods.");
    }
}
