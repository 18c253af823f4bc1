/*
 * Four callbacks that bracket writing a compound tag, read a link from one, and release a flap.
 */
package ace.flight.neoforge.compat;

import net.minecraft.nbt.CompoundTag;

public interface SynaxisFlapBridge {
    void cfc$beginNativeWrite();
    void cfc$endNativeWrite(CompoundTag tag, boolean clientPacket);
    void cfc$readNativeLink(CompoundTag tag, boolean clientPacket);
    void cfc$releaseFlap();
}
