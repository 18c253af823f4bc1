package com.seltanix.menu;

import com.seltanix.data.UpgradeTiers;
import com.seltanix.inventory.AbilityItemStackHandler;
import com.seltanix.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

// Container menu for the Ability Core item. Exposes a slot for every upgrade-module
// and ability slot (template, charge, then four ability slots each with their trailing
// three expansion slots) over the item's inventory, plus the player's own inventory for
// shift-click. No machine block entity involved.
public class AbilityCoreMenu extends AbstractContainerMenu {

    /**
     * Built over coreStack itself, so slot edits go straight onto the held item's data rather than
     * onto a block entity.
     */
    private final AbilityItemStackHandler itemHandler;
    // The live ItemStack in the player's hand while the menu is open.
    public final ItemStack coreStack;

    // Pixel layout of the player inventory and slot spacing.
    private static final int PLAYER_INV_Y = 106;
    private static final int HOTBAR_Y = 164;
    private static final int SLOT_SIZE = 18;

    /**
     * Slot order here fixes the menu indices quickMoveStack relies on: core slots 0..17 first,
     * then 27 main-inventory slots, then 9 hotbar slots.
     */
    public AbilityCoreMenu(int windowId, Inventory playerInv, InteractionHand hand) {
        super(ModMenus.ABILITY_CORE_MENU.get(), windowId);

        Player player = playerInv.player;
        this.coreStack = player.getItemInHand(hand);
        this.itemHandler = new AbilityItemStackHandler(coreStack);

        // Upgrade module template slot (top-left), charge slot (bottom-left)
        this.addSlot(new SlotItemHandler(itemHandler, 0, 26, 20));
        this.addSlot(new SlotItemHandler(itemHandler, 1, 26, 44));

        // (ability-module slot, then expansion slots below it) × 4 abilities
        for (int i = 0; i < 4; i++) {
            // Ability slots use handler indices 2..5, one per column; columns sit 26 px apart
            // starting at x=62, e.g. column 3 is at x=140.
            int col = 2 + i;
            int x = 62 + i * 26;
            this.addSlot(new SlotItemHandler(itemHandler, col, x, 20));

            // Expansion slots for ability i start at whatever index UpgradeTiers gives, and stack
            // downward from y=44 in 18 px steps.
            int baseIndex = UpgradeTiers.expansionStartFor(i);
            for (int v = 0; v < 3; v++) {
                this.addSlot(new SlotItemHandler(itemHandler, baseIndex + v, x, 44 + v * SLOT_SIZE));
            }
        }

        // Player inventory slots
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 are the main grid; row 1, col 0 maps to index 18.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9,
                        8 + col * SLOT_SIZE, PLAYER_INV_Y + row * SLOT_SIZE));
            }
        }
        // Hotbar uses player inventory indices 0..8 and is added last, so it occupies the final
        // nine menu slots.
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * SLOT_SIZE, HOTBAR_Y));
        }
    }

    // Client constructor — reads the hand enum off the wire.
    public static AbilityCoreMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Must match the order the server wrote to the buffer; the hand is the only payload read
        // here.
        InteractionHand hand = buf.readEnum(InteractionHand.class);
        return new AbilityCoreMenu(windowId, playerInv, hand);
    }

    /** Exposed for the Screen so it can read slot state for rendering. */
    public AbilityItemStackHandler getSlotsHandler() {
        return itemHandler;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A null result is still guarded, even though get throws on an out-of-range index first.
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack sourceStack = slot.getItem();
        // The copy taken before moving is returned so the caller sees what the slot held before
        // the shift-click.
        ItemStack copy = sourceStack.copy();

        // Slots 0..17 are the Ability Core's own slots (template, charge, then 4 × (ability + 3 expansions)):
        // 18 total. Slots 18+ are the player's inventory. Shift-click moves between the two sections.
        int coreSlots = 18;
        if (index < coreSlots) {
            // Core to player: fills from the end of the list backward, so the hotbar is tried
            // before the main inventory.
            if (!this.moveItemStackTo(sourceStack, coreSlots, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player to core: tries core slots from index 0 upward; placement rules come from each
            // slot's own checks.
            if (!this.moveItemStackTo(sourceStack, 0, coreSlots, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied stack is replaced with EMPTY explicitly; otherwise the slot is only marked
        // changed so the item's data is saved.
        if (sourceStack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // For an item-based menu there's no block entity to range-check against; keep the
        // menu valid as long as the held stack isn't empty.
        return !coreStack.isEmpty();
    }
}
