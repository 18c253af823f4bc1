// Stand-in for Minecraft's Fluid: a fluid type, with its source state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState source = new FluidState(this, true);
    private final FluidState flowing = new FluidState(this, false);

    public FluidState defaultFluidState() {
        return source;
    }

    public FluidState getSource(boolean falling) {
        // Falling is ignored, unlike Minecraft.
        return source;
    }

    public FluidState getFlowing() {
        return flowing;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }
}
