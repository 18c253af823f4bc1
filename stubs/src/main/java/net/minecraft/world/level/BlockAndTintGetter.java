// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also gives tints and light (for rendering).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
