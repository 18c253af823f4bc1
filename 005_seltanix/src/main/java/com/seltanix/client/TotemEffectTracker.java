package com.seltanix.client;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side lifetime tracker for the totem effect, keyed by entity id.
 *
 * <ol>
 *   <li><b>REVEAL</b> ({@code 0–REVEAL_TICKS}) — the reveal texture
 *       replaces the player (see {@link TotemEffectRenderer}).</li>
 *   <li><b>WAIT</b> ({@code REVEAL_TICKS–REVEAL_TICKS+WAIT_TICKS})
 *       — nothing extra is drawn.</li>
 *   <li><b>GLOW</b> ({@code REVEAL_TICKS+WAIT_TICKS–TOTAL_TICKS})
 *       — the player's glow skin is drawn over their normal appearance.</li>
 *   <li><b>DONE</b> ({@code ≥TOTAL_TICKS}) — entry removed.</li>
 * </ol>
 *
 * <p>Total tracked duration is {@link #TOTAL_TICKS} (= REVEAL +
 * WAIT + GLOW_IN + GLOW_HOLD + GLOW_OUT). The glow fades in over
 * {@link #GLOW_IN_TICKS}, holds for {@link #GLOW_HOLD_TICKS}, then
 * fades out over {@link #GLOW_OUT_TICKS}.
 */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT)
public final class TotemEffectTracker {

    /** Ticks for the REVEAL phase. */
    public static final int REVEAL_TICKS = 22;

    /** Ticks between the reveal and the glow. */
    public static final int WAIT_TICKS = 8;

    /** Ticks for the glow fade-in ramp (0 → 1). */
    public static final int GLOW_IN_TICKS = 10;

    /** Ticks the glow holds fully visible before fading back out. */
    public static final int GLOW_HOLD_TICKS = 20;

    /** Ticks for the glow fade-out ramp (1 → 0). */
    public static final int GLOW_OUT_TICKS = 20;

    /** Total tracked duration per entry. */
    public static final int TOTAL_TICKS =
            REVEAL_TICKS + WAIT_TICKS + GLOW_IN_TICKS + GLOW_HOLD_TICKS + GLOW_OUT_TICKS;

    /**
     * Phase order matches elapsed time; DONE also covers negative elapsed values.
     */
    public enum Phase { REVEAL, WAIT, GLOW, DONE }

    /**
     * startTick is in level game time, so elapsed time tracks server ticks, not frames.
     */
    public record Active(UUID uuid, long startTick) {}

    /** Map from entity id → active effect. */
    private static final Map<Integer, Active> ACTIVE = new ConcurrentHashMap<>();

    private TotemEffectTracker() {
    }

    public static void start(int entityId, UUID playerUuid) {
        // Without a level there is no game time to start from, so the request is dropped.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        // Start fetching the skins used by the effect.
        TotemSkinFetcher.request(playerUuid);
        // Restarting on the same entity replaces the old entry, so the effect begins again from
        // REVEAL.
        ACTIVE.put(entityId, new Active(playerUuid, Minecraft.getInstance().level.getGameTime()));
    }

    public static Active get(int entityId) {
        return ACTIVE.get(entityId);
    }

    public static long elapsedTicks(Active active) {
        if (Minecraft.getInstance().level == null) {
            // A -1 result falls into DONE in phaseFor.
            return -1L;
        }
        return Minecraft.getInstance().level.getGameTime() - active.startTick();
    }

    public static Phase phaseFor(long elapsed) {
        if (elapsed < 0 || elapsed >= TOTAL_TICKS) {
            return Phase.DONE;
        }
        if (elapsed < REVEAL_TICKS) {
            return Phase.REVEAL;
        }
        if (elapsed < REVEAL_TICKS + WAIT_TICKS) {
            return Phase.WAIT;
        }
        return Phase.GLOW;
    }

    /**
     * Alpha of the glow layer for the current elapsed tick. Ramps
     * 0 → 1 over {@link #GLOW_IN_TICKS}, holds at 1 for
     * {@link #GLOW_HOLD_TICKS}, then ramps 1 → 0 over {@link #GLOW_OUT_TICKS}.
     */
    public static float glowAlpha(long elapsed) {
        long glowStart = (long) REVEAL_TICKS + WAIT_TICKS;
        long t = elapsed - glowStart;
        if (t < 0) {
            return 0.0f;
        }
        if (t < GLOW_IN_TICKS) {
            // Uses t + 1 so the first glow tick is visible. Example: t 0 gives 0.1, t 9 gives 1.0.
            return (t + 1) / (float) GLOW_IN_TICKS;
        }
        if (t < GLOW_IN_TICKS + GLOW_HOLD_TICKS) {
            return 1.0f;
        }
        long out = t - GLOW_IN_TICKS - (long) GLOW_HOLD_TICKS;
        if (out >= GLOW_OUT_TICKS) {
            return 0.0f;
        }
        // Example: out 0 gives 0.95 and out 19 gives 0.0, just before the entry expires.
        return 1.0f - (out + 1) / (float) GLOW_OUT_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            // Leaving a level drops all effects, since entity ids do not carry over.
            ACTIVE.clear();
            return;
        }
        // Run work the skin fetcher queued for the main thread.
        TotemSkinFetcher.pumpMainThreadWork();
        long now = Minecraft.getInstance().level.getGameTime();
        Iterator<Map.Entry<Integer, Active>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Active> entry = it.next();
            long elapsed = now - entry.getValue().startTick();
            // Entries are also removed when the entity is no longer loaded on the client.
            if (elapsed < 0 || elapsed >= TOTAL_TICKS || Minecraft.getInstance().level.getEntity(entry.getKey()) == null) {
                it.remove();
            }
        }
    }
}
