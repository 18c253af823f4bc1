// Stand-in for Minecraft's DeltaTracker: how far the frame is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A frame at that partial tick. */
    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }
}
