// Stand-in for the mod loader's ModContainer: no registry serves it; only what the mod calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /**
     * Writes CONFIGDIR/MODID-TYPE.toml with every value of the spec at its default when the file
     * does not exist yet; an existing file is left as it is.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // Writes the file at once; NeoForge registers the config and loads and corrects the file
        // later.
        Path file = FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        if (Files.exists(file)) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        spec.writeDefaults(file);
    }
}
