// Stand-in for Jade's IWailaCommonRegistration: where a plugin registers the server side of its providers.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.view.IServerExtensionProvider;

public interface IWailaCommonRegistration {
    void registerEnergyStorage(IServerExtensionProvider<CompoundTag> provider, Class<? extends Block> blockClass);
}
