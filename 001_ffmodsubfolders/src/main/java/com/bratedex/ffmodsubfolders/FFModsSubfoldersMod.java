package com.bratedex.ffmodsubfolders;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(FFModsSubfoldersMod.MODID)
public class FFModsSubfoldersMod {

    public static final String MODID = "ffmodsubfolders";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FFModsSubfoldersMod(ModContainer modContainer) {
        // Registering the spec makes NeoForge create and load the TOML file; the early reader only
        // sees those values on the next launch.
        modContainer.registerConfig(ModConfig.Type.COMMON, FFModsSubfoldersConfig.SPEC);
        LOGGER.info("Subfolder Mods active - mods placed in subfolders of the mods directory will be loaded, including their early startup hooks (see the [mod scan] and [early-service scan] summaries logged earlier in this log for details).");
    }
}
