// Stand-in for AE2's AEKeyRendering: how a key is shown on screen.
package appeng.api.client;

import appeng.api.stacks.AEKey;
import net.minecraft.network.chat.Component;

public final class AEKeyRendering {
    private AEKeyRendering() {
    }

    public static Component getDisplayName(AEKey key) {
        return key.getDisplayName();
    }
}
