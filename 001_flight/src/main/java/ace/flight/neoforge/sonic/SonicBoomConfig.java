package ace.flight.neoforge.sonic;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server settings for sonic booms. Each computer chooses whether it booms and at what speed; the
 * server can turn booms off, scale their volume and space them out.
 */
public final class SonicBoomConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.DoubleValue VOLUME;
    public static final ModConfigSpec.IntValue COOLDOWN_TICKS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // These values live in the "sonicBoom" section.
        builder.push("sonicBoom");
        ENABLED = builder.comment("Whether flight control computers may make sonic booms at all.")
                .define("enabled", true);
        VOLUME = builder.comment("Multiplies every computer's own boom volume.")
                .defineInRange("volume", 1.0, 0.0, 4.0);
        COOLDOWN_TICKS = builder.comment("Least number of ticks between two booms of one computer.")
                .defineInRange("cooldownTicks", 40, 0, 1200);
        builder.pop();
        SPEC = builder.build();
    }

    private SonicBoomConfig() {
    }

    /**
     * The values before the server config loads are the defaults.
     */
    public static boolean enabled() {
        // These fallbacks must match the defaults given above.
        return SPEC.isLoaded() ? ENABLED.get() : true;
    }

    public static double volume() {
        return SPEC.isLoaded() ? VOLUME.get() : 1.0;
    }

    public static int cooldownTicks() {
        return SPEC.isLoaded() ? COOLDOWN_TICKS.get() : 40;
    }
}
