// Stand-in for KotlinForForge's KotlinModLoadingContext: the Kotlin mod being constructed, with its mod event bus.
package thedarkcolour.kotlinforforge.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;

public final class KotlinModLoadingContext {
    private static final KotlinModLoadingContext INSTANCE = new KotlinModLoadingContext();

    private KotlinModLoadingContext() {
    }

    public static KotlinModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod event bus of the mod whose object is being constructed. */
    public IEventBus getKEventBus() {
        return ModLoadingContext.get().getActiveContainer().getEventBus();
    }
}
