// Stand-in for AE2's AEConfig: AE2's settings, at their defaults.
package appeng.core;

public final class AEConfig {
    private static final AEConfig INSTANCE = new AEConfig();
    /** Game ticks between two runs of a growth accelerator. */
    private final int growthAcceleratorSpeed = 10;

    private AEConfig() {
    }

    public static AEConfig instance() {
        return INSTANCE;
    }

    public int getGrowthAcceleratorSpeed() {
        return growthAcceleratorSpeed;
    }
}
