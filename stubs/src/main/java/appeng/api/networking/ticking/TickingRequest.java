// Stand-in for AE2's TickingRequest: the fastest and slowest tick interval a tickable wants, and whether it starts asleep.
package appeng.api.networking.ticking;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping) {
}
