/*
 * Reads the same seven settings as FFModsSubfoldersConfig from the config directory's TOML file
 * using NightConfig, returning them as an immutable EarlyValues snapshot. readEarly is the only
 * entry point and wraps readEarlyUnsafe. readEarlyUnsafe handles a missing file and load or parse
 * failures as a whole. The three typed helpers check each value on its own, so one bad entry costs
 * only that setting and the rest keep their file values. The DEFAULT_* and range constants also
 * feed the spec's defineInRange, which keeps both readers' depth limits equal.
 */
package com.bratedex.ffmodsubfolders;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads this mod's config values directly from the config TOML file on disk,
 * without going through NeoForge's config system or FFModsSubfoldersConfig.
 *
 * If the file does not exist yet, cannot be parsed, or holds an invalid value,
 * the affected values fall back to this class's DEFAULT_* constants and the
 * problem is logged instead of thrown.
 */
final class FFModsSubfoldersEarlyConfig {

    // These defaults and bounds mirror FFModsSubfoldersConfig's own
    // ModConfigSpec definitions.
    static final boolean DEFAULT_ENABLED = true;
    /**
     * Must equal the spec's default and satisfy its non-blank validator.
     */
    static final String DEFAULT_DISABLED_FOLDER_SUFFIX = ".disabled";
    static final int DEFAULT_MAX_SCAN_DEPTH = 32;
    /**
     * Used both as the spec's defineInRange bounds and in readIntInRange, so 1 to 256 is accepted
     * by both readers.
     */
    static final int MIN_MAX_SCAN_DEPTH = 1;
    static final int MAX_MAX_SCAN_DEPTH = 256;
    static final boolean DEFAULT_LOG_INDIVIDUAL_SUBFOLDERS = true;
    static final boolean DEFAULT_LOG_EMPTY_SUBFOLDERS = false;
    static final boolean DEFAULT_WARN_ON_DUPLICATE_JAR_NAMES = true;
    static final boolean DEFAULT_ENABLE_CONNECTOR_INTEGRATION = true;

    /**
     * Private constructor; only the static methods are used.
     */
    private FFModsSubfoldersEarlyConfig() {
    }

    /**
     * Snapshot of every config value read early from the config file.
     */
    static final class EarlyValues {
        /**
         * All fields are final and set once in the constructor, so a snapshot cannot change after
         * it is returned.
         */
        final boolean enabled;
        final String disabledFolderSuffix;
        final int maxScanDepth;
        final boolean logIndividualSubfolders;
        final boolean logEmptySubfolders;
        final boolean warnOnDuplicateJarNames;
        final boolean enableConnectorIntegration;

        /**
         * Private, so instances come only from readEarlyUnsafe or defaults().
         */
        private EarlyValues(boolean enabled, String disabledFolderSuffix, int maxScanDepth,
                            boolean logIndividualSubfolders, boolean logEmptySubfolders,
                            boolean warnOnDuplicateJarNames, boolean enableConnectorIntegration) {
            this.enabled = enabled;
            this.disabledFolderSuffix = disabledFolderSuffix;
            this.maxScanDepth = maxScanDepth;
            this.logIndividualSubfolders = logIndividualSubfolders;
            this.logEmptySubfolders = logEmptySubfolders;
            this.warnOnDuplicateJarNames = warnOnDuplicateJarNames;
            this.enableConnectorIntegration = enableConnectorIntegration;
        }

        /**
         * Builds a fresh snapshot from the DEFAULT_* constants; used for every fallback path.
         */
        private static EarlyValues defaults() {
            return new EarlyValues(DEFAULT_ENABLED, DEFAULT_DISABLED_FOLDER_SUFFIX, DEFAULT_MAX_SCAN_DEPTH,
                    DEFAULT_LOG_INDIVIDUAL_SUBFOLDERS, DEFAULT_LOG_EMPTY_SUBFOLDERS,
                    DEFAULT_WARN_ON_DUPLICATE_JAR_NAMES, DEFAULT_ENABLE_CONNECTOR_INTEGRATION);
        }
    }

    /**
     * Catches Throwable, not just Exception, so even an Error thrown while reading reaches the
     * caller as the defaults snapshot rather than propagating.
     */
    static EarlyValues readEarly() {
        try {
            return readEarlyUnsafe();
        } catch (Throwable t) {
            // Any unexpected failure falls back to defaults instead of propagating.
            FFModsSubfoldersMod.LOGGER.error("[config] Unexpected error reading the config file early - using default settings for this session. The config file itself is unaffected; this only means any customized settings won't take effect until whatever caused this is fixed. This is likely a bug in FFModsSubfolders - please report it.", t);
            return EarlyValues.defaults();
        }
    }

    private static EarlyValues readEarlyUnsafe() {
        // The file name must match the file the registered COMMON config is saved to, or
        // customized settings are never seen here.
        Path configFile = FMLPaths.CONFIGDIR.get().resolve("ffmodsubfolders-common.toml");
        // A missing file is an expected state, not an error, so no exception path is involved.
        if (!Files.exists(configFile)) {
            // Normal on a fresh install, so only logged at debug level.
            FFModsSubfoldersMod.LOGGER.debug("[config] No config file found yet at '{}' - using default settings for this session. A config file will be created after this session's mods finish loading, and will be read from on the next restart.", configFile);
            return EarlyValues.defaults();
        }

        // try-with-resources closes the FileConfig on every path. An I/O or parse failure in
        // load() is caught below, and every setting falls back together.
        try (FileConfig fileConfig = FileConfig.builder(configFile).build()) {
            fileConfig.load();

            // Dotted paths address nested tables, matching the push/pop sections in
            // FFModsSubfoldersConfig.
            boolean enabled = readBoolean(fileConfig, "general.enabled", DEFAULT_ENABLED);

            String disabledFolderSuffix = readNonBlankString(fileConfig, "general.disabledFolderSuffix",
                    DEFAULT_DISABLED_FOLDER_SUFFIX);

            int maxScanDepth = readIntInRange(fileConfig, "general.maxScanDepth",
                    DEFAULT_MAX_SCAN_DEPTH, MIN_MAX_SCAN_DEPTH, MAX_MAX_SCAN_DEPTH);

            boolean logIndividualSubfolders = readBoolean(fileConfig, "logging.logIndividualSubfolders",
                    DEFAULT_LOG_INDIVIDUAL_SUBFOLDERS);

            boolean logEmptySubfolders = readBoolean(fileConfig, "logging.logEmptySubfolders",
                    DEFAULT_LOG_EMPTY_SUBFOLDERS);

            boolean warnOnDuplicateJarNames = readBoolean(fileConfig, "logging.warnOnDuplicateJarNames",
                    DEFAULT_WARN_ON_DUPLICATE_JAR_NAMES);

            boolean enableConnectorIntegration = readBoolean(fileConfig, "sinytraConnector.enableConnectorIntegration",
                    DEFAULT_ENABLE_CONNECTOR_INTEGRATION);

            return new EarlyValues(enabled, disabledFolderSuffix, maxScanDepth,
                    logIndividualSubfolders, logEmptySubfolders, warnOnDuplicateJarNames, enableConnectorIntegration);
        } catch (Exception e) {
            // e.toString() records only the exception type and message, without a stack trace,
            // unlike readEarly's handler.
            FFModsSubfoldersMod.LOGGER.error("[config] Could not read '{}' ({}) - using default settings for this session. The file on disk is unaffected; fix or delete it and the correct values will be picked up on the next restart.", configFile, e.toString());
            return EarlyValues.defaults();
        }
    }

    /**
     * A null result means the key is absent, so the default is returned without a warning; a
     * present value of another type, such as the string "yes", logs a warning and also yields the
     * default.
     */
    private static boolean readBoolean(FileConfig fileConfig, String path, boolean defaultValue) {
        Object raw = fileConfig.get(path);
        if (raw == null) {
            return defaultValue;
        }
        if (raw instanceof Boolean b) {
            return b;
        }
        FFModsSubfoldersMod.LOGGER.warn("[config] '{}' should be true or false, but was '{}' - using the default ({}) for this session.", path, raw, defaultValue);
        return defaultValue;
    }

    /**
     * Accepts a value only if it is a String that is not blank. For example "" or a number such as
     * 5 produces a warning and returns ".disabled".
     */
    private static String readNonBlankString(FileConfig fileConfig, String path, String defaultValue) {
        Object raw = fileConfig.get(path);
        if (raw == null) {
            return defaultValue;
        }
        if (raw instanceof String s && !s.isBlank()) {
            return s;
        }
        FFModsSubfoldersMod.LOGGER.warn("[config] '{}' must be a non-blank piece of text, but was '{}' - using the default ('{}') for this session.", path, raw, defaultValue);
        return defaultValue;
    }

    /**
     * Traces: 10 returns 10; 300 is above 256 and returns the default 32; 4.5 has longValue 4 but
     * doubleValue 4.5, so it is rejected; the string "12" is not a Number and hits the final
     * warning.
     */
    private static int readIntInRange(FileConfig fileConfig, String path, int defaultValue, int min, int max) {
        Object raw = fileConfig.get(path);
        if (raw == null) {
            return defaultValue;
        }
        // Accept any numeric type, not just Integer.
        if (raw instanceof Number n) {
            // Comparing as a long before any narrowing keeps a huge value such as 2^40 from
            // wrapping into the allowed range.
            long value = n.longValue();
            // Fractional values are rejected rather than truncated.
            if (value < min || value > max || n.doubleValue() != value) {
                FFModsSubfoldersMod.LOGGER.warn("[config] '{}' must be between {} and {}, but was {} - using the default ({}) for this session.", path, min, max, n, defaultValue);
                return defaultValue;
            }
            // The cast cannot overflow because the value was checked against int bounds above.
            return (int) value;
        }
        FFModsSubfoldersMod.LOGGER.warn("[config] '{}' must be a whole number, but was '{}' - using the default ({}) for this session.", path, raw, defaultValue);
        return defaultValue;
    }
}
