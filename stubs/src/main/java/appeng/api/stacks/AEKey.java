// Stand-in for AE2's AEKey: what an ME network stores (an item or a fluid), without an amount. One instance per
// item or fluid, so keys compare by identity.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    public abstract AEKeyType getType();

    public abstract ResourceLocation getId();

    public abstract Component getDisplayName();

    @Override
    public String toString() {
        return getId().toString();
    }
}
