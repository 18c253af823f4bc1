// Stand-in for Minecraft's HolderLookup: looks up registry entries (a data run, a save or a load hands one over).
package net.minecraft.core;

public interface HolderLookup {
    /** The registries a save or load may look entries up in; the stand-in's are the built-in ones. */
    interface Provider {
        Provider BUILT_IN = new Provider() {
        };
    }
}
