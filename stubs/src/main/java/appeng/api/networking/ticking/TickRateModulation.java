// Stand-in for AE2's TickRateModulation: what a tickable asks of its next interval.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    /** Keep the interval. */
    SAME
}
