// Stand-in for the mod loader's IncompatibleFileReporting: no registry serves it.
package net.neoforged.neoforgespi.locating;

public enum IncompatibleFileReporting {
    WARN_ALWAYS
}
