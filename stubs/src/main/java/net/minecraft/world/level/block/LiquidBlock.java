// Stand-in for Minecraft's LiquidBlock: a block space filled with a fluid's source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /**
     * Always the fluid's default state; Minecraft's varies with the LEVEL property.
     */
    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
