package ace.flight.redstone;

import net.minecraft.ChatFormatting;

/**
 * Display colours for the proxy slots of a controllable block, so goggles show which of its two
 * proxy links a line belongs to.
 */
public final class RedstoneProxyLinkState {
    private RedstoneProxyLinkState() {
    }

    /**
     * Slots 1 and 2 are the two proxy links. Any other number, 0 included, falls back to gray
     * rather than failing.
     */
    public static ChatFormatting slotFormatting(int slot) {
        return switch (slot) {
            case 1 -> ChatFormatting.GOLD;
            case 2 -> ChatFormatting.AQUA;
            default -> ChatFormatting.GRAY;
        };
    }
}
