package com.seltanix.inventory;

import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.item.StorageUpgradeItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 12-slot backing inventory for a {@link com.seltanix.block.SeltanixAssemblerBlockEntity}.
 *
 * Layout:
 *   0–7   = ingredient grid (filter slots, max stack size 1)
 *   8     = output slot (read-only, externally non-insertable)
 *   9     = storage upgrade slot
 *   10–11 = speed / efficiency upgrade slots
 */
public class AssemblerItemHandler extends ItemStackHandler {

    private final SeltanixAssemblerBlockEntity be;
    private boolean loading = false;

    public AssemblerItemHandler(SeltanixAssemblerBlockEntity be) {
        super(12);
        this.be = be;
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        // Any slot change, including during loading, invalidates the cached recipe, since
        // ingredients or output may differ.
        be.invalidateRecipeCache();
        // Loading from NBT must not push a sync back to the block entity while it is still being
        // read.
        if (!loading) be.syncContentsChanged();
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot < 8) return 1;   // ingredient filters are 1-item each
        if (slot == 9) return 1;  // storage upgrade slot: 1 item
        return super.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Ingredient slots act as one-item filters, so any item type is allowed.
        if (slot < 8) return true; // ingredient slots accept any item type
        if (slot == 8) return false; // output slot: not externally insertable
        if (slot == 9) return stack.getItem() instanceof StorageUpgradeItem;
        if (slot == 10 || slot == 11) {
            return stack.getItem() instanceof SpeedUpgradeItem
                    || stack.getItem() instanceof EfficiencyUpgradeItem;
        }
        return false;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        loading = true;
        try {
            super.deserializeNBT(provider, nbt);
            // Saved data with a different slot count is resized to 12; setSize clears the
            // contents, so only a 12-slot save keeps its items.
            if (getSlots() != 12) setSize(12);
        } finally {
            loading = false;
        }
    }
}
