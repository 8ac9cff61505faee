// Stand-in for the mod loader's ILaunchContext: no registry serves it.
package net.neoforged.neoforgespi;

public interface ILaunchContext {
}
