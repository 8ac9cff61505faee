/*
 * Defines this mod's seven settings as one NeoForge ModConfigSpec, built once in the static
 * initializer and published as SPEC. The settings sit in three TOML sections (general, logging,
 * sinytraConnector), and each has a translation key under the same prefix.
 * FFModsSubfoldersEarlyConfig reads the same settings straight from the file using dotted paths
 * such as "general.enabled". A section or key renamed here therefore has to be renamed in that
 * reader as well, or the early values silently fall back to defaults.
 */
package com.bratedex.ffmodsubfolders;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FFModsSubfoldersConfig {

    /**
     * Assigned last in the static block, after every value has been defined and every section
     * popped, and registered as this mod's COMMON config by FFModsSubfoldersMod's constructor.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles through which NeoForge's config system exposes the loaded values; their defaults
     * repeat the DEFAULT_* constants in FFModsSubfoldersEarlyConfig and have to be kept equal by
     * hand.
     */
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.ConfigValue<String> DISABLED_FOLDER_SUFFIX;
    public static final ModConfigSpec.IntValue MAX_SCAN_DEPTH;

    /**
     * The logging section's three switches; each default matches the corresponding DEFAULT_*
     * constant of the early reader.
     */
    public static final ModConfigSpec.BooleanValue LOG_INDIVIDUAL_SUBFOLDERS;
    public static final ModConfigSpec.BooleanValue LOG_EMPTY_SUBFOLDERS;
    public static final ModConfigSpec.BooleanValue WARN_ON_DUPLICATE_JAR_NAMES;

    /**
     * Lives in the sinytraConnector section, so its full path in the file is
     * "sinytraConnector.enableConnectorIntegration".
     */
    public static final ModConfigSpec.BooleanValue ENABLE_CONNECTOR_INTEGRATION;

    static {
        // The builder is stateful: every define lands in whichever section was pushed most
        // recently, so the order of push, define and pop calls below decides each key's TOML path.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Only the translation keys use this prefix; the TOML keys are the plain names passed to
        // push and define.
        final String prefix = "ffmodsubfolders.config.";

        // Opens the [general] table, so the next three keys are stored as general.enabled,
        // general.disabledFolderSuffix and general.maxScanDepth.
        builder.translation(prefix + "general").push("general");

        // Default true, the same as FFModsSubfoldersEarlyConfig.DEFAULT_ENABLED.
        ENABLED = builder
                .comment(
                        "Master switch for this mod's subfolder scanning.",
                        "When set to false, mods placed in subfolders of /mods are ignored completely and the",
                        "game behaves exactly like vanilla NeoForge (only the top level of /mods is scanned).",
                        "Example: if you suspect a crash is caused by one of several mods organized into",
                        "subfolders, you can set this to false to temporarily rule all of them out at once,",
                        "without physically moving any files.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "general.enabled")
                .define("enabled", true);

        // The validator accepts only a String that is not blank, so "" or "   " fails it;
        // readNonBlankString in the early reader applies the same test to the raw file value.
        DISABLED_FOLDER_SUFFIX = builder
                .comment(
                        "The suffix (case-insensitive) that marks a subfolder - and everything nested inside",
                        "it, including its own subfolders - as disabled, the same way a single mod jar is",
                        "disabled by renaming it to end in \".disabled\".",
                        "Example: with the default value \".disabled\", a folder named \"perf-mods.disabled\"",
                        "is skipped entirely, along with every jar and every nested subfolder inside it.",
                        "Must not be blank. Changing this only changes which folders are treated as disabled -",
                        "it does not rename any folders for you.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "general.disabled_folder_suffix")
                .define("disabledFolderSuffix", ".disabled", o -> o instanceof String s && !s.isBlank());

        // The range and default are FFModsSubfoldersEarlyConfig's, so both readers accept the same
        // depths.
        MAX_SCAN_DEPTH = builder
                .comment(
                        "The maximum number of subfolder levels below /mods this mod will descend into before",
                        "it stops recursing further, as a safety net against extremely deep or accidentally",
                        "recursive folder structures.",
                        "Example: with the default value of 32, \"mods/a/b/c/...\" 32 folders deep is still",
                        "scanned in full, but a 33rd level and anything below it is not.",
                        "This is separate from, and in addition to, this mod's built-in protection against",
                        "symlink/junction loops (which is not configurable, since it detects an actual loop",
                        "rather than applying a depth limit). Most setups will never come close to this limit;",
                        "only lower it if you have a specific reason to bound the scan more tightly.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "general.max_scan_depth")
                .defineInRange("maxScanDepth", FFModsSubfoldersEarlyConfig.DEFAULT_MAX_SCAN_DEPTH,
                        FFModsSubfoldersEarlyConfig.MIN_MAX_SCAN_DEPTH, FFModsSubfoldersEarlyConfig.MAX_MAX_SCAN_DEPTH);

        // Closes [general]; without it the logging keys would nest inside it as general.logging.*,
        // and the early reader's "logging.*" paths would no longer find them.
        builder.pop();

        // Opens [logging] for the next three keys.
        builder.translation(prefix + "logging").push("logging");

        LOG_INDIVIDUAL_SUBFOLDERS = builder
                .comment(
                        "Whether to log one line per subfolder as it is scanned (for example \"[mod scan]",
                        "Scanning mods subfolder: performance (3 jar files found)\"), in addition to the single",
                        "summary line logged once scanning finishes.",
                        "Turning this off still logs the summary and every warning/error - it only quiets the",
                        "per-subfolder detail lines, which is mainly useful for modpacks with a very large",
                        "number of subfolders.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "logging.log_individual_subfolders")
                .define("logIndividualSubfolders", true);

        // Default false, the same as DEFAULT_LOG_EMPTY_SUBFOLDERS.
        LOG_EMPTY_SUBFOLDERS = builder
                .comment(
                        "Whether subfolders that don't contain any jar files (yet) are logged at INFO level.",
                        "When set to false (the default), empty subfolders are still logged, but only at DEBUG",
                        "level, so they don't clutter the normal log output.",
                        "Example: enable this if you want to see every empty subfolder in latest.log without",
                        "having to raise your overall logging level just for that.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "logging.log_empty_subfolders")
                .define("logEmptySubfolders", false);

        // Default true, the same as DEFAULT_WARN_ON_DUPLICATE_JAR_NAMES.
        WARN_ON_DUPLICATE_JAR_NAMES = builder
                .comment(
                        "Whether to log a warning when the same jar filename (case-insensitive) is found in more",
                        "than one subfolder, which usually indicates the same mod was accidentally installed",
                        "twice.",
                        "Example: disable this if you intentionally keep multiple versions of a mod in different",
                        "subfolders (to quickly swap between them, for instance) and don't want the warning.",
                        "This only affects logging - NeoForge's own duplicate-mod handling still applies to",
                        "those jars regardless of this setting.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "logging.warn_on_duplicate_jar_names")
                .define("warnOnDuplicateJarNames", true);

        // Closes [logging] before the next section begins.
        builder.pop();

        // The TOML section name is camelCase (sinytraConnector) while the translation key uses
        // sinytra_connector; the early reader must use the camelCase form.
        builder.translation(prefix + "sinytra_connector").push("sinytraConnector");

        // Default true, the same as DEFAULT_ENABLE_CONNECTOR_INTEGRATION.
        ENABLE_CONNECTOR_INTEGRATION = builder
                .comment(
                        "Whether this mod relays every subfolder it finds to Sinytra Connector's own",
                        "'connector.additionalModLocations' system property, so that Fabric mods placed in",
                        "subfolders are found by Connector too (Connector's own scan only looks at the top",
                        "level of /mods, and cannot see subfolders on its own).",
                        "This has no effect if Sinytra Connector isn't installed, because no other mod",
                        "reads this property.",
                        "Example: set this to false if you use Sinytra Connector but specifically want it to",
                        "keep ignoring subfolders, for instance because you intentionally rely on Connector",
                        "never seeing certain Fabric mods you've placed in one.",
                        "Takes effect on the next restart, not the current session."
                )
                .translation(prefix + "sinytra_connector.enable_connector_integration")
                .define("enableConnectorIntegration", true);

        // Pops the last section, returning the builder to the top level before build.
        builder.pop();

        // build takes the values defined so far, so every define has to come before this line.
        SPEC = builder.build();
    }

    /**
     * Private so the class is never instantiated; everything in it is static.
     */
    private FFModsSubfoldersConfig() {
    }
}
