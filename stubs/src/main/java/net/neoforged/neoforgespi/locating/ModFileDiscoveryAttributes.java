// Stand-in for the mod loader's ModFileDiscoveryAttributes: no registry serves it.
package net.neoforged.neoforgespi.locating;

public enum ModFileDiscoveryAttributes {
    DEFAULT
}
