// Stand-in for Minecraft's HolderLookup: looks up registry entries (a data run hands providers one).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
