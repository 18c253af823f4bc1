// Stand-in for Minecraft's FeatureFlags: the feature flag sets.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** The features every world has. */
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();

    private FeatureFlags() {
    }
}
