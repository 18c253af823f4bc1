// Stand-in for Minecraft's FlowingFluid: a fluid that has a source and a flowing form.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    /** The fluid of its source blocks (this one: a stand-in fluid is both). */
    public Fluid getSource() {
        return this;
    }
}
