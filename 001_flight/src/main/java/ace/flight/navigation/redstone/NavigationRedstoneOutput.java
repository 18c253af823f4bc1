package ace.flight.navigation.redstone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * A navigation terminal's redstone output rules: five fixed rows (ENGAGED, ARRIVED, HOLDING,
 * FAULT, MANUAL_OVERRIDE, in that order) and up to 27 PROGRESS rules after them. Replacing the
 * rules is optimistic: it succeeds only against the current revision, which it then raises.
 * evaluate tells which rules are powered for a route state; the terminal sends those to their
 * frequencies.
 */
public final class NavigationRedstoneOutput {
    public static final int FIXED_ROWS = 5;
    /**
     * 32 rules minus the 5 fixed rows leaves room for 27 PROGRESS rules.
     */
    public static final int MAX_RULES = 32;

    private List<NavigationRedstoneRule> rules = defaults();
    private long revision;

    /** Route state the rules are evaluated against. progressPercent is 0..100 along the current leg. */
    public record RouteState(boolean engaged, boolean arrived, boolean holding, boolean fault, boolean manual,
                             int currentWaypoint, int progressPercent) {
    }

    public long revision() {
        return revision;
    }

    /**
     * Always an unmodifiable list, from either List.of or List.copyOf, so the rules change only
     * through replace or read.
     */
    public List<NavigationRedstoneRule> rules() {
        return rules;
    }

    /** The five fixed rows, with no frequency items. */
    public static List<NavigationRedstoneRule> defaults() {
        return List.of(
                NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.ENGAGED),
                NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.ARRIVED),
                NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.HOLDING),
                NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.FAULT),
                NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.MANUAL_OVERRIDE));
    }

    /**
     * Replaces the rules when expectedRevision is current and the list is well formed (the five
     * fixed rows in order, then only PROGRESS rules, 32 at most). Returns false and changes
     * nothing otherwise.
     */
    public boolean replace(long expectedRevision, List<NavigationRedstoneRule> next) {
        // A caller holding a stale revision loses, and on any failure neither the rules nor the
        // revision change.
        if (expectedRevision != revision || !wellFormed(next)) {
            return false;
        }
        // The copy keeps later edits to the caller's list out. Nulls were already rejected by
        // wellFormed, so copyOf cannot throw here.
        rules = List.copyOf(next);
        revision++;
        return true;
    }

    private static boolean wellFormed(List<NavigationRedstoneRule> candidate) {
        if (candidate == null || candidate.size() < FIXED_ROWS || candidate.size() > MAX_RULES) {
            return false;
        }
        List<NavigationRedstoneRule> fixed = defaults();
        for (int i = 0; i < candidate.size(); i++) {
            NavigationRedstoneRule rule = candidate.get(i);
            if (rule == null) {
                return false;
            }
            // Fixed rows are matched by kind only. Their waypoint, threshold and items may differ
            // from the defaults.
            NavigationRedstoneRule.Kind expected = i < FIXED_ROWS ? fixed.get(i).kind() : NavigationRedstoneRule.Kind.PROGRESS;
            if (rule.kind() != expected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Which rules are powered, in rule order. A PROGRESS rule is powered once the route is past its
     * waypoint's leg, or on that leg at or beyond its threshold; it stays off while no route runs.
     */
    public boolean[] evaluate(RouteState state) {
        boolean[] powered = new boolean[rules.size()];
        for (int i = 0; i < powered.length; i++) {
            NavigationRedstoneRule rule = rules.get(i);
            powered[i] = switch (rule.kind()) {
                case ENGAGED -> state.engaged();
                case ARRIVED -> state.arrived();
                case HOLDING -> state.holding();
                case FAULT -> state.fault();
                case MANUAL_OVERRIDE -> state.manual();
                // Example with waypoint 3 and threshold 40: on waypoint 3 at 39% the rule is off,
                // and at 40% it is on. On waypoint 4 it is on. Once arrived it is always on. It is
                // off while neither engaged nor arrived.
                case PROGRESS -> (state.engaged() || state.arrived())
                        && (state.arrived() || state.currentWaypoint() > rule.waypoint()
                        || state.currentWaypoint() == rule.waypoint() && state.progressPercent() >= rule.threshold());
            };
        }
        return powered;
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (NavigationRedstoneRule rule : rules) {
            CompoundTag entry = new CompoundTag();
            entry.putString("kind", rule.kind().name());
            entry.putInt("waypoint", rule.waypoint());
            entry.putInt("threshold", rule.threshold());
            entry.put("first", rule.first().saveOptional(registries));
            entry.put("second", rule.second().saveOptional(registries));
            list.add(entry);
        }
        tag.put("redstoneRules", list);
        // The revision is saved with the rules, so after a reload replace still needs the same
        // revision.
        tag.putLong("redstoneRevision", revision);
    }

    /** Saved rules that are malformed are replaced by the defaults; the revision is kept. */
    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key reads as 0, and a negative saved revision is clamped to 0. The revision is
        // kept even when the defaults replace the rules.
        revision = Math.max(0L, tag.getLong("redstoneRevision"));
        List<NavigationRedstoneRule> loaded = new ArrayList<>();
        try {
            for (Tag raw : tag.getList("redstoneRules", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) raw;
                // Kind.valueOf throws IllegalArgumentException for an unknown name. That is caught
                // below.
                loaded.add(new NavigationRedstoneRule(NavigationRedstoneRule.Kind.valueOf(entry.getString("kind")),
                        entry.getInt("waypoint"), entry.getInt("threshold"),
                        ItemStack.parseOptional(registries, entry.getCompound("first")),
                        ItemStack.parseOptional(registries, entry.getCompound("second"))));
            }
        } catch (IllegalArgumentException invalid) {
            // One bad entry discards every entry. The empty list then fails wellFormed, so the
            // defaults are used.
            loaded.clear();
        }
        rules = wellFormed(loaded) ? List.copyOf(loaded) : defaults();
    }
}
