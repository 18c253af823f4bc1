// Stand-in for Minecraft's DyedItemColor: the RGB colour a stack was dyed.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /**
     * Drops showInTooltip on encode, unlike vanilla.
     */
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(rgb -> new DyedItemColor(rgb, true), DyedItemColor::rgb);
}
