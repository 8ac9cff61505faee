// Stand-in for the mod loader's IModFile: no registry serves it.
package net.neoforged.neoforgespi.locating;

public interface IModFile {
}
