// Stand-in for AE2's MEStorage: storage an ME network can insert into, extract from and list.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** Stores up to amount of what (only pretends when SIMULATE); returns how much was taken. */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Takes up to amount of what out (only pretends when SIMULATE); returns how much was given. */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Whether the network should put what here before other storage. */
    boolean isPreferredStorageFor(AEKey what, IActionSource source);

    /** Adds what this storage holds to out. */
    void getAvailableStacks(KeyCounter out);

    Component getDescription();

    default KeyCounter getAvailableStacks() {
        KeyCounter out = new KeyCounter();
        getAvailableStacks(out);
        return out;
    }
}
