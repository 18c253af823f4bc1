/*
 * Hooks this mod into Jade by tying the energy storage provider to its energy blocks on the common
 * side and adding the client-side view converter. Jade calls register and registerClient on the
 * class marked by the WailaPlugin annotation.
 */
package com.seltanix.compat.jade;

import com.seltanix.block.BaseCapacitorBlock;
import com.seltanix.block.SeltanixBatteryBlock;
import com.seltanix.block.SeltanixCableBlock;
import com.seltanix.block.ReceiverBlock;
import com.seltanix.block.TransformerBlock;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("seltanix")
public class SeltanixJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        // One instance can serve every block class because the provider's only fields are
        // constants, so it has no per-block state.
        SeltanixEnergyStorageProvider provider = new SeltanixEnergyStorageProvider();

        registration.registerEnergyStorage(provider, ReceiverBlock.class);
        registration.registerEnergyStorage(provider, TransformerBlock.class);
        registration.registerEnergyStorage(provider, BaseCapacitorBlock.class);
        registration.registerEnergyStorage(provider, SeltanixCableBlock.class);
        registration.registerEnergyStorage(provider, SeltanixBatteryBlock.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // The client side gets its own instance, which is equivalent to the common one since the
        // provider is stateless.
        registration.registerEnergyStorageClient(new SeltanixEnergyStorageProvider());
    }
}
