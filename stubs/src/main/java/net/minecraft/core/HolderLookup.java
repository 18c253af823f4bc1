// Stand-in for Minecraft's HolderLookup: access to registries while reading or writing data (a data run hands
// providers one).
package net.minecraft.core;

public interface HolderLookup {
    /** The registries a save or load may look entries up in; the stand-in's are the built-in ones. */
    interface Provider {
        Provider BUILT_IN = new Provider() {
        };
    }
}
