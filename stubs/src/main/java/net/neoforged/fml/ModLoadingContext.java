// Stand-in for NeoForge's ModLoadingContext: the mod being constructed.
package net.neoforged.fml;

public class ModLoadingContext {
    /**
     * One instance is shared by all threads in this stub, where NeoForge keeps one context per
     * thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
    }
}
