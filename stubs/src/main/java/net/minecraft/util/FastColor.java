// Stand-in for Minecraft's FastColor: packed colour arithmetic.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        /** The colour with full alpha. */
        public static int opaque(int color) {
            return color | 0xFF000000;
        }
    }
}
