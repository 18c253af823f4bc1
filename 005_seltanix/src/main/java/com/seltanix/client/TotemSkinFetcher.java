package com.seltanix.client;

import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fetches the skins the totem effect draws, for each player it is asked for, and runs the work
 * that must happen on the client's main thread. Only the members the effect tracker calls are
 * here; fetching and baking the skins comes with the effect's renderer.
 */
public final class TotemSkinFetcher {
    /** Players whose skins were asked for, each once. */
    private static final Set<UUID> REQUESTED = ConcurrentHashMap.newKeySet();
    /** Work queued (by fetches on other threads) for the client's main thread. */
    private static final Queue<Runnable> MAIN_THREAD_WORK = new ConcurrentLinkedQueue<>();

    private TotemSkinFetcher() {
    }

    /** Asks for the player's skins; asking again for the same player does nothing. */
    public static void request(UUID playerUuid) {
        if (playerUuid != null) {
            REQUESTED.add(playerUuid);
        }
    }

    /** Runs the work queued for the main thread, in order. */
    public static void pumpMainThreadWork() {
        Runnable task;
        while ((task = MAIN_THREAD_WORK.poll()) != null) {
            task.run();
        }
    }
}
