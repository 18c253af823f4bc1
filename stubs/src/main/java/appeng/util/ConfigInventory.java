// Stand-in for AE2's ConfigInventory: filter slots (keys without amounts), here kept on an item stack.
package appeng.util;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEComponents;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ConfigInventory {
    private final Set<AEKeyType> types;
    private final int size;
    private final ItemStack stack;

    public ConfigInventory(Set<AEKeyType> types, int size, ItemStack stack) {
        this.types = types;
        this.size = size;
        this.stack = stack;
    }

    private List<AEKey> slots() {
        List<AEKey> slots = new ArrayList<>(stack.getOrDefault(AEComponents.CONFIG_INV, List.of()));
        while (slots.size() < size) {
            slots.add(null);
        }
        return slots;
    }

    public int size() {
        return size;
    }

    /** Sets a slot to the stack's key (null clears it); a key of a type the slots don't take is refused. */
    public void setStack(int slot, GenericStack stack) {
        if (stack != null && !types.contains(stack.what().getType())) {
            return;
        }
        List<AEKey> slots = slots();
        slots.set(slot, stack == null ? null : stack.what());
        this.stack.set(AEComponents.CONFIG_INV, Collections.unmodifiableList(slots));
    }

    /** The keys in the slots. */
    public Set<AEKey> keySet() {
        Set<AEKey> keys = new LinkedHashSet<>();
        slots().stream().filter(Objects::nonNull).forEach(keys::add);
        return keys;
    }
}
