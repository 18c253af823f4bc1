// Stand-in for Minecraft's SimpleWaterloggedBlock: a block that can hold a water source.
package net.minecraft.world.level.block;

/**
 * Empty here; Minecraft's adds default water bucket pickup and placing.
 */
public interface SimpleWaterloggedBlock {
}
