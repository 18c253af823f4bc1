/*
 * On each server tick after the tick work, checks every loaded computer's sonic boom sample. The
 * per-computer state is a small machine: an unarmed sample or an invalid speed or threshold resets
 * it, reaching the threshold marks it supersonic, and dropping below the rearm level clears it. A
 * boom plays only when the state turns supersonic, the cooldown has passed and the volume is
 * positive. States live in a WeakHashMap keyed by block entity, so the map does not keep a block
 * entity alive.
 */
package ace.flight.neoforge.sonic;

import ace.flight.block.FlightControlComputerBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Plays a sonic boom where a computer's structure crosses its speed threshold. The speed comes
 * from the computer's latest physics step. A structure has to fall back below nine tenths of the
 * threshold before it can boom again, and booms of one computer are spaced by the config
 * cooldown.
 */
public final class SonicBoomPhysicsHandler {
    /**
     * Example: with a threshold of 300, a structure rearms once its speed drops below 270.
     */
    private static final double REARM_FRACTION = 0.9;
    private static final Map<BlockEntity, State> STATES = new WeakHashMap<>();

    private SonicBoomPhysicsHandler() {
    }

    private static final class State {
        boolean supersonic;
        /**
         * Long.MIN_VALUE means the computer has never boomed. The cooldown check tests for it
         * explicitly, because now minus Long.MIN_VALUE would overflow.
         */
        long lastBoomTick = Long.MIN_VALUE;
    }

    public static void registerHooks() {
        NeoForge.EVENT_BUS.addListener(SonicBoomPhysicsHandler::onServerTick);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (!SonicBoomConfig.enabled()) return;
        for (BlockEntity source : FlightControlComputerBlockEntity.loadedSonicBoomSources()) {
            FlightControlComputerBlockEntity.SonicBoomSample sample = FlightControlComputerBlockEntity.sonicBoomSampleOf(source);
            if (sample == null) continue;
            State state = STATES.computeIfAbsent(source, key -> new State());
            double threshold = sample.speedThreshold();
            double speed = sample.speed();
            // Writing !(threshold > 0.0) also rejects a NaN threshold.
            if (!sample.armed() || !Double.isFinite(speed) || !(threshold > 0.0)) {
                state.supersonic = false;
                continue;
            }
            if (state.supersonic) {
                if (speed < threshold * REARM_FRACTION) state.supersonic = false;
                continue;
            }
            if (speed < threshold) continue;
            // supersonic is set before the level and cooldown checks. A crossing that is held back
            // by the cooldown therefore does not boom later while the speed stays above the
            // threshold.
            state.supersonic = true;
            if (!(sample.level() instanceof ServerLevel level)) continue;
            long now = level.getGameTime();
            // Example: with a cooldown of 40 and a boom at tick 100, the next boom can come at
            // tick 140 at the earliest.
            if (state.lastBoomTick != Long.MIN_VALUE && now - state.lastBoomTick < SonicBoomConfig.cooldownTicks()) continue;
            Vec3 position = sample.position();
            float volume = (float) (sample.volumeMultiplier() * SonicBoomConfig.volume());
            if (position == null || volume <= 0.0f) continue;
            // The boom tick is recorded only when a sound is actually played.
            state.lastBoomTick = now;
            level.playSound(null, position.x, position.y, position.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS,
                    volume, 1.0f);
        }
    }
}
