package ace.flight.navigation.redstone;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/**
 * One redstone output rule of a navigation terminal: what it reports, and the two frequency items
 * of the link it powers. PROGRESS rules fire once the route has passed the given percentage of the
 * leg to the given waypoint; the other kinds are the terminal's fixed rows.
 */
public record NavigationRedstoneRule(Kind kind, int waypoint, int threshold, ItemStack first, ItemStack second) {
    public enum Kind {
        /** A route is running. */
        ENGAGED,
        /** The route reached its end. */
        ARRIVED,
        /** The craft is holding: dwelling, orbiting or stopped at a waypoint. */
        HOLDING,
        /** Guidance could not run: no computer, lease refused, or route unresolved. */
        FAULT,
        /** A pilot's manual input is overriding the route. */
        MANUAL_OVERRIDE,
        /** Progress toward a waypoint reached a threshold. */
        PROGRESS
    }

    public static final int MIN_WAYPOINT = 1;
    public static final int MAX_WAYPOINT = 9;
    public static final int MAX_THRESHOLD = 99;

    /**
     * Out-of-range waypoints and thresholds are clamped; the stacks are copied at count 1 (empty
     * stays empty).
     */
    public NavigationRedstoneRule {
        // Only kind is required. The other fields are clamped or normalized instead of rejected.
        Objects.requireNonNull(kind, "kind");
        // Example: waypoint 0 becomes 1 and 12 becomes 9. Threshold -5 becomes 0 and 150 becomes
        // 99, so a PROGRESS rule never needs 100%.
        waypoint = Math.max(MIN_WAYPOINT, Math.min(MAX_WAYPOINT, waypoint));
        threshold = Math.max(0, Math.min(MAX_THRESHOLD, threshold));
        // The stacks are copied at count 1, so a rule never shares the caller's stack and the
        // count plays no part in the frequency. Null becomes EMPTY, so first and second are never
        // null.
        first = first == null || first.isEmpty() ? ItemStack.EMPTY : first.copyWithCount(1);
        second = second == null || second.isEmpty() ? ItemStack.EMPTY : second.copyWithCount(1);
    }

    /** A rule of this kind with no frequency items, waypoint 1 and threshold 0. */
    public static NavigationRedstoneRule empty(Kind kind) {
        return new NavigationRedstoneRule(kind, MIN_WAYPOINT, 0, ItemStack.EMPTY, ItemStack.EMPTY);
    }

    /**
     * Going through the constructor normalizes the new items the same way.
     */
    public NavigationRedstoneRule withItems(ItemStack newFirst, ItemStack newSecond) {
        return new NavigationRedstoneRule(kind, waypoint, threshold, newFirst, newSecond);
    }

    /** Whether the rule has a frequency to power. */
    public boolean linked() {
        return !first.isEmpty() || !second.isEmpty();
    }

    /** Stacks compare by item and components, as frequencies do. */
    @Override
    public boolean equals(Object other) {
        // Compared by item and components, not by stack identity. Counts are ignored, but they are
        // always 1 here.
        return other instanceof NavigationRedstoneRule rule && kind == rule.kind && waypoint == rule.waypoint
                && threshold == rule.threshold && ItemStack.isSameItemSameComponents(first, rule.first)
                && ItemStack.isSameItemSameComponents(second, rule.second);
    }

    @Override
    public int hashCode() {
        // Hashes only item and components, matching equals, so equal rules hash alike.
        return Objects.hash(kind, waypoint, threshold, ItemStack.hashItemAndComponents(first),
                ItemStack.hashItemAndComponents(second));
    }
}
