// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that also knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public net.minecraft.core.HolderLookup.Provider registryAccess() {
        // This is always the built-in lookup, while Minecraft's returns the registries given at
        // construction.
        return net.minecraft.core.HolderLookup.Provider.BUILT_IN;
    }

    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
