package com.seltanix.menu;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu tied to one railgun block: slot 0 is the ammo slot, then 36 player slots. The screen reads
 * the block entity for the globe and the status line.
 */
public class RailgunMenu extends AbstractContainerMenu {
    public final RailgunBlockEntity blockEntity;
    private final ContainerLevelAccess access;

    public RailgunMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // The client builds the menu from the block position sent by the server; any other block
        // entity there throws.
        this(containerId, playerInventory, playerInventory.player.level().getBlockEntity(extraData.readBlockPos()));
    }

    public RailgunMenu(int containerId, Inventory playerInventory, BlockEntity blockEntity) {
        super(ModMenus.RAILGUN_MENU.get(), containerId);
        if (blockEntity instanceof RailgunBlockEntity railgun) {
            this.blockEntity = railgun;
        } else {
            throw new IllegalStateException("Incorrect block entity class");
        }
        this.access = ContainerLevelAccess.create(this.blockEntity.getLevel(), this.blockEntity.getBlockPos());

        // The ammo slot sits right of the colour sliders, below the globe panel. It takes sails or
        // frames by the railgun's current mode.
        addSlot(new SlotItemHandler(this.blockEntity.itemHandler, 0, 228, 246));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The player grid starts at x 49. Rows sit at y 288, 306 and 324, and the hotbar
                // at 346.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 49 + col * 18, 288 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 49 + col * 18, 346));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack moving = original.copy();
        // Only the ammo slot belongs to the machine; menu indices 1..36 are the player's.
        final int machineSlotCount = 1;

        // From the player, only ammo of the current mode enters the ammo slot.
        if (index < machineSlotCount) {
            // Ammo goes back into the player slots, filling from the last one.
            if (!moveItemStackTo(original, machineSlotCount, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(original, 0, machineSlotCount, false)) {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is set to EMPTY; otherwise setChanged records the partial move.
        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moving;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the player is too far away or the block is no longer a railgun.
        return stillValid(this.access, player, ModBlocks.RAILGUN.get());
    }
}
