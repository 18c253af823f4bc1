// Stand-in for AE2's AEConfig: AE2's settings, at their defaults.
package appeng.core;

public final class AEConfig {
    private static final AEConfig INSTANCE = new AEConfig();
    /** Game ticks between two runs of a growth accelerator. */
    private final int growthAcceleratorSpeed = 10;
    /** AE a color applicator holds. */
    private final double colorApplicatorBattery = 20000;
    /** Whether a cell's tooltip shows some of its contents, and how many keys at most. */
    private final boolean tooltipShowCellContent = true;
    private final int tooltipMaxCellContentShown = 5;

    private AEConfig() {
    }

    public static AEConfig instance() {
        return INSTANCE;
    }

    public int getGrowthAcceleratorSpeed() {
        return growthAcceleratorSpeed;
    }

    public double getColorApplicatorBattery() {
        return colorApplicatorBattery;
    }

    public boolean isTooltipShowCellContent() {
        return tooltipShowCellContent;
    }

    public int getTooltipMaxCellContentShown() {
        return tooltipMaxCellContentShown;
    }
}
