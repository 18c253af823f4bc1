/*
 * Hooks a network block entity's save, load and chunk-unload paths and forwards each one to
 * SynaxisFlapBridge when the instance implements it; other instances pass through untouched. Both
 * write and writeSafe are bracketed the same way. The begin call runs at HEAD, before any tag data
 * is written, and the end call runs at TAIL with the finished compound, so each end follows its
 * begin. Reads are forwarded only after the base read has filled the entity, and the flap is
 * released at the start of chunk unload.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapBridge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = {"com.verr1.synaxis.foundation.blockentity.NetworkBlockEntity"},
        remap = false
)
public abstract class SynaxisNetworkFlapLifecycleMixin {
    @Inject(
            method = "write",
            at = @At("HEAD"),
            require = 1
    )
    private void cfc$beforeWrite(
            CompoundTag compound,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        // The runtime check lets one mixin cover every NetworkBlockEntity while only instances
        // that are bridges take part.
        if (this instanceof SynaxisFlapBridge bridge) {
            bridge.cfc$beginNativeWrite();
        }
    }

    @Inject(
            method = "write",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$afterWrite(
            CompoundTag compound,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        if (this instanceof SynaxisFlapBridge bridge) {
            // TAIL placement means the bridge sees the compound after the base write has filled
            // it, along with the same clientPacket flag.
            bridge.cfc$endNativeWrite(compound, clientPacket);
        }
    }

    @Inject(
            method = "read",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$afterRead(
            CompoundTag compound,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        if (this instanceof SynaxisFlapBridge bridge) {
            // The link is read after the entity's own fields have been restored from the same
            // compound.
            bridge.cfc$readNativeLink(compound, clientPacket);
        }
    }

    @Inject(
            method = "writeSafe",
            at = @At("HEAD"),
            require = 1
    )
    private void cfc$beforeSafeWrite(
            CompoundTag compound,
            HolderLookup.Provider registries,
            CallbackInfo ci
    ) {
        if (this instanceof SynaxisFlapBridge bridge) {
            bridge.cfc$beginNativeWrite();
        }
    }

    @Inject(
            method = "writeSafe",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$afterSafeWrite(
            CompoundTag compound,
            HolderLookup.Provider registries,
            CallbackInfo ci
    ) {
        if (this instanceof SynaxisFlapBridge bridge) {
            // writeSafe carries no clientPacket flag, so its output is passed on as a non-client
            // save.
            bridge.cfc$endNativeWrite(compound, false);
        }
    }

    @Inject(
            method = "onChunkUnloaded",
            at = @At("HEAD"),
            require = 1
    )
    private void cfc$unload(
            CallbackInfo ci
    ) {
        if (this instanceof SynaxisFlapBridge bridge) {
            // HEAD placement runs the release before the base unload logic.
            bridge.cfc$releaseFlap();
        }
    }
}
