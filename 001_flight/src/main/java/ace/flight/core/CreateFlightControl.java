package ace.flight.core;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Loader-independent part of the mod: its id and the common init that runs before any platform
 * registration.
 */
public final class CreateFlightControl {
    public static final String MOD_ID = "create_flight_control";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean initialized;

    private CreateFlightControl() {
    }

    /**
     * Runs once; a second call does nothing.
     */
    public static synchronized void init() {
        // The flag is read and set under the class lock, so concurrent calls from different
        // threads still log once.
        if (initialized) return;
        initialized = true;
        LOGGER.info("Create: Flight Control initializing");
    }
}
