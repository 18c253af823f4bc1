/*
 * Logs one JSON line of synaxis flap control state, only on the server side and only when
 * diagnostics are enabled. It first works out a denial reason from binding, link, readiness,
 * control and lease. The gate sees the tick and a key built from the event, reason, link and
 * readiness. When the gate allows it, the access layer's diagnostic state is extended with tick,
 * position, lease and angle fields and written at info level.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SynaxisFlapDiagnosticLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynaxisFlapDiagnosticLogger.class);
    private SynaxisFlapDiagnosticLogger() {}

    public static void sample(
        BlockEntity owner, IFCCFlapBearing flap, SynaxisFlapCommand command,
        SynaxisFlapDiagnostics.Gate gate, String event
    ) {
        if (!SynaxisFlapDiagnostics.isEnabled() || owner.getLevel() == null || owner.getLevel().isClientSide()) return;
        try {
            long tick = owner.getLevel().getGameTime();
            boolean bound = flap.isFCCFlapBearingSupported();
            var readiness = SynaxisFlapAccess.readiness(owner);
            BlockPos link = flap.getFCCFlapBearingLinkedComputerPos();
            boolean active = flap.isFCCFlapControlActive();
            boolean liveLease = command.active(tick);
            // The first matching condition wins. For example, a bound, linked, READY flap with
            // control inactive and a live lease gives CONTROL_INACTIVE.
            String denialReason = !bound ? "BINDING_UNAVAILABLE"
                : link == null ? "UNLINKED"
                : readiness != SynaxisFlapAccess.Readiness.READY ? readiness.name()
                : active ? "FCC_ACTIVE"
                : liveLease ? "CONTROL_INACTIVE" : "NO_LIVE_LEASE";
            // Because the key joins event, reason, link and readiness, a change in any of them
            // gives the gate a different key.
            if (!gate.shouldLog(tick, event + ':' + denialReason + ':' + link + ':' + readiness)) return;
            JsonObject data = SynaxisFlapAccess.diagnosticState(owner);
            data.addProperty("event", event);
            // Only the event "sample" is labelled as the server tick tail; every other event is
            // labelled a lifecycle release.
            data.addProperty("phase", event.equals("sample") ? "server_tick_tail" : "lifecycle_release");
            data.addProperty("dimension", owner.getLevel().dimension().location().toString());
            data.addProperty("tick", tick);
            data.addProperty("flap", owner.getBlockPos().toShortString());
            // An unlinked flap writes JSON null for owner.
            data.addProperty("owner", link == null ? null : link.toShortString());
            data.addProperty("bound", bound);
            data.addProperty("readiness", readiness.name());
            data.addProperty("reason", denialReason);
            data.addProperty("controlActive", active);
            data.addProperty("leaseAlive", liveLease);
            data.addProperty("leaseAgeTicks", command.leaseAgeTicks(tick));
            data.addProperty("nativeAngleDeg", flap.getFCCFlapNativeTargetAngleDeg());
            data.addProperty("commandAngleDeg", command.target());
            data.addProperty("effectiveAngleDeg", flap.getFCCFlapCurrentAngleDeg());
            data.addProperty("forceSource", "synaxis_native_only");
            LOGGER.info("[SynaxisFlap] {}", data);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("[SynaxisFlap] Could not sample diagnostics", e);
        }
    }
}
