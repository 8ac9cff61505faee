// Stand-in for the mod loader's ITransformer: no registry serves it; only what the mod calls.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
