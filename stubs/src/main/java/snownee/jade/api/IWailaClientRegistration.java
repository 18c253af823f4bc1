// Stand-in for Jade's IWailaClientRegistration: where a plugin registers the client side of its providers.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;

public interface IWailaClientRegistration {
    void registerEnergyStorageClient(IClientExtensionProvider<CompoundTag, EnergyView> provider);
}
