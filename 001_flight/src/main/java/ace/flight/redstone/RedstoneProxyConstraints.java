package ace.flight.redstone;

/**
 * Limits on what one redstone proxy may link.
 */
public final class RedstoneProxyConstraints {
    /**
     * One row per linked entry in the proxy editor, which shows six. It must stay within the 256
     * entries the editor snapshot can carry.
     */
    public static final int MAX_LINKED_ENTRIES = 6;

    private RedstoneProxyConstraints() {
    }

    /**
     * A negative count is refused as well as a full one, so any count from 6 upward, or below 0,
     * blocks another link.
     */
    public static boolean canAddLinkedEntry(int currentCount) {
        return currentCount >= 0 && currentCount < MAX_LINKED_ENTRIES;
    }
}
