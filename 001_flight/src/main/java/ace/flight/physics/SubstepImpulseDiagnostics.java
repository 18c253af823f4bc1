/*
 * Totals sit in a shared concurrent map keyed by structure and group. record adds to them, and the
 * server-tick listener, once registerHooks has added it, removes and logs each entry, so each line
 * covers the submissions since the last tick. Without registration, totals only grow until the
 * switch is turned off.
 */
package ace.flight.physics;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Sums the point impulses submitted through FlightPhysicsController per structure and force group
 * over a game tick, and logs the totals once per tick while the system property
 * create_flight_control.debug.substep_impulses is true.
 */
public final class SubstepImpulseDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.substep_impulses", "false"));
    /**
     * Keys are the display name, a slash, then the group, so a null sub-level gives "none/" plus
     * the group.
     */
    private static final Map<String, Total> TOTALS = new ConcurrentHashMap<>();
    /**
     * Read and set only inside the synchronized registerHooks, so the listener is added at most
     * once.
     */
    private static boolean registered;

    private SubstepImpulseDiagnostics() {
    }

    private static final class Total {
        final Vector3d impulse = new Vector3d();
        int count;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Clearing on disable means sums from before are not logged when the switch is turned back
        // on.
        if (!value) {
            TOTALS.clear();
        }
    }

    /** Adds the tick listener once; later calls do nothing. */
    public static synchronized void registerHooks() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(SubstepImpulseDiagnostics::onServerTick);
    }

    static void record(Object subLevel, String group, Vector3d impulse) {
        if (!enabled || impulse == null || !impulse.isFinite()) {
            return;
        }
        Total total = TOTALS.computeIfAbsent(PhysicsStructureIdentity.display(subLevel) + "/" + group,
                key -> new Total());
        // computeIfAbsent creates the entry atomically, but the add and count are not atomic, so
        // they run under the total's own lock, which the logger also holds.
        synchronized (total) {
            total.impulse.add(impulse);
            total.count++;
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (!enabled || TOTALS.isEmpty()) {
            return;
        }
        // Removing each key from a snapshot drains the map; a key first seen after the snapshot
        // waits for the next tick.
        for (String key : Map.copyOf(TOTALS).keySet()) {
            Total total = TOTALS.remove(key);
            // The entry may already be gone, for instance if setEnabled(false) cleared the map
            // meanwhile.
            if (total == null) {
                continue;
            }
            synchronized (total) {
                LOGGER.info("[SubstepImpulse] {} submissions={} impulseBodyNs=({},{},{})", key, total.count,
                        String.format(Locale.ROOT, "%.6f", total.impulse.x),
                        String.format(Locale.ROOT, "%.6f", total.impulse.y),
                        String.format(Locale.ROOT, "%.6f", total.impulse.z));
            }
        }
    }
}
