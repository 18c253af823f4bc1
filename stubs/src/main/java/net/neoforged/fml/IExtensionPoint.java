// Stand-in for NeoForge's IExtensionPoint: something a mod offers the loader or the game, by type.
package net.neoforged.fml;

public interface IExtensionPoint {
}
