// Stand-in for Jade's IJadeProvider: a provider of what Jade shows, with its id and priority.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();

    default int getDefaultPriority() {
        return 0;
    }
}
