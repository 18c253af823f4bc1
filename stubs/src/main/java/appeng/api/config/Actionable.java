// Stand-in for AE2's Actionable: whether an energy or item operation only pretends (SIMULATE) or happens (MODULATE).
package appeng.api.config;

public enum Actionable {
    SIMULATE, MODULATE
}
