package ace.flight.neoforge;

/**
 * Entry point for calculator-style block interactions. No calculator item or interaction exists
 * in this version of the mod, so registering adds no listener.
 */
public final class CalculatorInteractions {
    private CalculatorInteractions() {
    }

    /**
     * Calling this any number of times has no effect.
     */
    public static void register() {
        // Nothing to hook yet: the mod has no calculator interaction.
    }
}
