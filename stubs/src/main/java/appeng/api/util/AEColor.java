// Stand-in for AE2's AEColor: the sixteen dye colours of cables and paint, and TRANSPARENT (no colour).
package appeng.api.util;

import net.minecraft.world.item.DyeColor;

public enum AEColor {
    WHITE(DyeColor.WHITE, 0xFFFFFF), ORANGE(DyeColor.ORANGE, 0xFF8000), MAGENTA(DyeColor.MAGENTA, 0xFF00FF),
    LIGHT_BLUE(DyeColor.LIGHT_BLUE, 0x80C0FF), YELLOW(DyeColor.YELLOW, 0xFFFF00), LIME(DyeColor.LIME, 0x80FF00),
    PINK(DyeColor.PINK, 0xFF80C0), GRAY(DyeColor.GRAY, 0x808080), LIGHT_GRAY(DyeColor.LIGHT_GRAY, 0xC0C0C0),
    CYAN(DyeColor.CYAN, 0x00FFFF), PURPLE(DyeColor.PURPLE, 0x8000FF), BLUE(DyeColor.BLUE, 0x0000FF),
    BROWN(DyeColor.BROWN, 0x804000), GREEN(DyeColor.GREEN, 0x008000), RED(DyeColor.RED, 0xFF0000),
    BLACK(DyeColor.BLACK, 0x202020), TRANSPARENT(null, 0xFFFFFF);

    /** The dye of this colour; null for TRANSPARENT. */
    public final DyeColor dye;
    /** The RGB colour things of this colour are drawn in. */
    public final int mediumVariant;

    AEColor(DyeColor dye, int mediumVariant) {
        this.dye = dye;
        this.mediumVariant = mediumVariant;
    }
}
