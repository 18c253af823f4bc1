// Stand-in for Minecraft's SimpleContainer: a container of a fixed number of slots held in a list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private final java.util.List<net.minecraft.world.ContainerListener> listeners = new java.util.ArrayList<>();

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // Here a count of zero or less still reaches split; the game returns EMPTY for it.
        ItemStack taken = getItem(slot).isEmpty() ? ItemStack.EMPTY : getItem(slot).split(count);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Capped at 99 here; the game uses the lesser of that and the stack's own maximum.
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }

    /** The listener hears of each change of the contents. */
    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setChanged() {
        for (ContainerListener listener : listeners) {
            listener.containerChanged(this);
        }
    }

    /** The stacks as a list of tags, each with its Slot. */
    public net.minecraft.nbt.ListTag createTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                // Slots are kept here; the game saves no Slot and reloads by adding stacks in
                // turn.
                tag.putByte("Slot", (byte) i);
                list.add(items.get(i).save(registries, tag));
            }
        }
        return list;
    }

    /** Puts the stacks of a tag list back in their slots (the others empty). */
    public void fromTag(net.minecraft.nbt.ListTag list, net.minecraft.core.HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY));
            }
        }
        setChanged();
    }

    /** Empties every slot, returning what was in them. */
    public java.util.List<ItemStack> removeAllItems() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                out.add(items.get(i));
                // No listener hears of this here; the game's clears through clearContent, which
                // calls setChanged.
                items.set(i, ItemStack.EMPTY);
            }
        }
        return out;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
