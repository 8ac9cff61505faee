// Stand-in for the mod loader's IncompatibleEnvironmentException: no registry serves it.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}
