package com.seltanix.inventory;

import com.seltanix.ability.AbilityRegistry;
import com.seltanix.data.AbilityCoreData;
import com.seltanix.data.AbilityModuleData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.item.DamageUpgradeItem;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.ResistorNodeItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 18-slot backing inventory for an ability core stack.
 *
 * Layout:
 *   0     Storage upgrade slot
 *   1     Resistor node slot
 *   2–5   Ability module slots (ability slots 0..3)
 *   6–8   Expansion 0 (upgrade chips — Damage/Efficiency/Speed)
 *   9–11  Expansion 1
 *   12–14 Expansion 2
 *   15–17 Expansion 3
 *
 * Each expansion row belongs to one ability module slot and only accepts
 * chips while a module is seated there. The chips of a row are stored on the
 * module itself ({@link AbilityModuleData}) so they travel with the module and
 * are restored when it is inserted again.
 */
public class AbilityItemStackHandler extends ItemStackHandler {

    private final ItemStack coreStack;
    /**
     * Suppresses write-back to the core stack while slots are being filled from it.
     */
    private boolean loading = false;

    public AbilityItemStackHandler(ItemStack coreStack) {
        super(18);
        this.coreStack = coreStack;
        loadFromStack();
    }

    private void loadFromStack() {
        loading = true;
        try {
            AbilityCoreData data = coreStack.getOrDefault(
                    ModDataComponents.ABILITY_CORE_DATA.get(),
                    AbilityCoreData.empty()
            );
            List<ItemStack> items = data.items();
            // Saved lists shorter than 18 leave the remaining slots empty; extra entries are
            // ignored.
            for (int i = 0; i < 18 && i < items.size(); i++) {
                // Each loaded stack goes through the overridden setStackInSlot, but
                // refreshModuleRow returns early while loading, so saved expansion rows are not
                // overwritten by module data.
                setStackInSlot(i, items.get(i).copy());
            }
        } finally {
            loading = false;
        }
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        if (loading) return;
        AbilityCoreData current = coreStack.getOrDefault(
                ModDataComponents.ABILITY_CORE_DATA.get(),
                AbilityCoreData.empty()
        );
        // The whole 18-slot inventory is rewritten on every change, copied so later edits to slots
        // do not alter the stored component.
        List<ItemStack> snapshot = new ArrayList<>(18);
        for (int i = 0; i < 18; i++) {
            snapshot.add(getStackInSlot(i).copy());
        }
        coreStack.set(ModDataComponents.ABILITY_CORE_DATA.get(), current.withItems(snapshot));
        // When an expansion chip changes while a module is seated in that row,
        // persist the updated expansion snapshot back into the module.
        if (isExpansionSlot(slot)) {
            // Maps expansion slots to their module slot: slots 9 to 11 give (9-6)/3 = 1, module
            // slot 3.
            int moduleSlot = 2 + ((slot - 6) / 3);
            syncModuleFromExpansion(moduleSlot);
        }
    }

    // ── Module row helpers ─────────────────────────────────────────────────────

    /** True if the given stack is a registered seltanix ability item. */
    private static boolean isModule(ItemStack stack) {
        return !stack.isEmpty() && AbilityRegistry.isAbilityItem(stack.getItem());
    }

    /** Expansion slots are laid out 3 per ability slot starting at 6. */
    private static int expansionIndexFor(int expansionSlot) {
        return (expansionSlot - 6) / 3;
    }

    /** Ability slot an expansion slot belongs to (2 + expansionIndex). */
    private static int parentAbilitySlotFor(int expansionSlot) {
        return 2 + expansionIndexFor(expansionSlot);
    }

    /**
     * Read the expansion chips of a module's row and store them into the
     * module stack's {@link AbilityModuleData} component.
     */
    private void syncModuleFromExpansion(int moduleSlot) {
        ItemStack module = getStackInSlot(moduleSlot);
        if (!isModule(module)) return;
        List<ItemStack> saved = new ArrayList<>(3);
        // The row is read before the module leaves, so the module carries its current chips with
        // it.
        int expStart = UpgradeTiers.expansionStartFor(moduleSlot - 2);
        for (int e = 0; e < 3; e++) {
            saved.add(getStackInSlot(expStart + e).copy());
        }
        module.set(ModDataComponents.ABILITY_MODULE_DATA.get(), new AbilityModuleData(saved));
    }

    /**
     * Restore the chips previously stored on the module into its expansion row.
     * Clears the row if the module has no stored chips.
     */
    private void restoreModuleIntoExpansion(int expansionIndex, ItemStack module) {
        AbilityModuleData data = module.get(ModDataComponents.ABILITY_MODULE_DATA.get());
        if (data == null) {
            clearExpansion(expansionIndex);
            return;
        }
        int expStart = UpgradeTiers.expansionStartFor(expansionIndex);
        for (int e = 0; e < 3; e++) {
            ItemStack chip = e < data.items().size() ? data.items().get(e) : ItemStack.EMPTY;
            // Go through stacks directly to avoid recursion under onContentsChanged.
            stacks.set(expStart + e, chip.copy());
        }
        // A single callback for the first row slot saves the full snapshot and, because it is an
        // expansion slot, copies the row back onto the module.
        onContentsChanged(expStart);
    }

    /** Clear the 3 expansion slots for a module row (used when the module is removed). */
    private void clearExpansion(int expansionIndex) {
        int expStart = UpgradeTiers.expansionStartFor(expansionIndex);
        for (int e = 0; e < 3; e++) {
            // Chips are dropped from the core here; they remain only in the module's stored data,
            // saved before removal.
            stacks.set(expStart + e, ItemStack.EMPTY);
        }
        onContentsChanged(expStart);
    }

    /** Drive the module-row <-> expansion sync for a given module slot. */
    private void refreshModuleRow(int moduleSlot) {
        if (loading) return;
        ItemStack module = getStackInSlot(moduleSlot);
        int expansionIndex = moduleSlot - 2; // 0..3
        if (isModule(module)) {
            restoreModuleIntoExpansion(expansionIndex, module);
        } else {
            clearExpansion(expansionIndex);
        }
    }

    // ── Slot mutators ──────────────────────────────────────────────────────────

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack result = super.insertItem(slot, stack, simulate);
        if (!simulate && isAbilitySlot(slot)) {
            refreshModuleRow(slot);
        }
        return result;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack before = getStackInSlot(slot);
        // Simulated extracts must not touch module or row data, so the sync is limited to real
        // extracts from ability slots.
        boolean wasModule = !simulate && isAbilitySlot(slot) && isModule(before);
        if (wasModule) {
            syncModuleFromExpansion(slot);
        }
        ItemStack extracted = super.extractItem(slot, amount, simulate);
        // Refreshes the row only once the slot is actually emptied, so a partial extract keeps the
        // chips shown.
        if (wasModule && getStackInSlot(slot).isEmpty()) {
            refreshModuleRow(slot);
        }
        return extracted;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        if (isAbilitySlot(slot)) {
            ItemStack old = getStackInSlot(slot);
            if (isModule(old)) {
                // Saves the outgoing module's chips before it is replaced, otherwise swapping
                // modules would lose them.
                syncModuleFromExpansion(slot);
            }
            super.setStackInSlot(slot, stack);
            refreshModuleRow(slot);
        } else {
            super.setStackInSlot(slot, stack);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        // Storage upgrades stack up to 8 in slot 0.
        if (slot == 0) return 8;
        if (slot == 1) return 1; // Resistor node
        if (isExpansionSlot(slot)) {
            // An expansion sub-slot is only "usable" while its parent ability
            // slot holds a module. Otherwise cap at 0 — the expansion area
            // stays empty & non-interactive until a module is seated.
            ItemStack module = getStackInSlot(parentAbilitySlotFor(slot));
            return isModule(module) ? module.getMaxStackSize() : 0;
        }
        // Module slots cap at 16 while empty, then at the seated item's own max stack size.
        return getStackInSlot(slot).isEmpty() ? 16 : getStackInSlot(slot).getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        if (slot == 0) return stack.getItem() instanceof StorageUpgradeItem;
        if (slot == 1) return stack.getItem() instanceof ResistorNodeItem;
        if (isAbilitySlot(slot)) return AbilityRegistry.isAbilityItem(stack.getItem());
        if (isExpansionSlot(slot)) {
            // Only valid if parent ability slot holds a module.
            ItemStack module = getStackInSlot(parentAbilitySlotFor(slot));
            if (!isModule(module)) return false;
            return stack.getItem() instanceof DamageUpgradeItem
                    || stack.getItem() instanceof EfficiencyUpgradeItem
                    || stack.getItem() instanceof SpeedUpgradeItem;
        }
        return false;
    }

    public static boolean isAbilitySlot(int slot) {
        return slot >= 2 && slot < 6;
    }

    public static boolean isExpansionSlot(int slot) {
        return slot >= 6 && slot < 18;
    }
}
