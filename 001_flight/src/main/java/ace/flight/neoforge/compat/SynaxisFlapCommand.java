/*
 * Holds a command angle clamped to ±45 degrees and a lease that stays live for at most two ticks
 * after each renewal. effective returns the command while the lease is live and the native angle
 * otherwise.
 */
package ace.flight.neoforge.compat;

/** Command angle and short-lived lease for one synaxis flap. */
public final class SynaxisFlapCommand {
    private volatile double target;
    private volatile long renewed = Long.MIN_VALUE;
    private volatile boolean active;

    public void target(double degrees) { if (Double.isFinite(degrees)) target = Math.max(-45, Math.min(45, degrees)); }
    public double target() { return target; }
    public long leaseAgeTicks(long gameTime) {
        long last = renewed;
        return active && gameTime >= last ? gameTime - last : -1L;
    }

    public void activate(boolean linked, long gameTime) {
        if (linked) {
            renewed = gameTime;
            active = true;
        } else {
            clear();
        }
    }

    public boolean active(long gameTime) {
        // With renewed at 100, the lease is live at ticks 100 to 102 but not at 103, nor if game
        // time is earlier than 100.
        return active && gameTime >= renewed && gameTime - renewed <= 2;
    }
    public double effective(double nativeAngle, long gameTime) { return active(gameTime) ? target : nativeAngle; }
    public void clear() { active = false; renewed = Long.MIN_VALUE; }
}
