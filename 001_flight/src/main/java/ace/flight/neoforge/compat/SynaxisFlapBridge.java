package ace.flight.neoforge.compat;

import net.minecraft.nbt.CompoundTag;

/**
 * Hooks added onto the synaxis flap block entity.
 */
public interface SynaxisFlapBridge {
    void cfc$beginNativeWrite();
    void cfc$endNativeWrite(CompoundTag tag, boolean activeNativeFlight);
    void cfc$readNativeLink(CompoundTag tag, boolean clientActiveNativeFlight);
    void cfc$releaseFlap();
}
