package com.seltanix.menu;

import com.seltanix.block.GeneratorBlockEntity;
import com.seltanix.inventory.GeneratorItemHandler;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slot order is: 0 speed upgrade, 1 fuel, 2 charge, then 36 player slots. quickMoveStack
 * relies on this order; the screen picks slot icons by handler index.
 */
public class GeneratorMenu extends AbstractContainerMenu {
    public final GeneratorBlockEntity blockEntity;
    private final GeneratorItemHandler itemHandler;
    private final ContainerLevelAccess access;

    public GeneratorMenu(int windowId, Inventory playerInv, GeneratorBlockEntity blockEntity) {
        super(ModMenus.GENERATOR_MENU.get(), windowId);
        this.blockEntity = blockEntity;
        this.itemHandler = blockEntity.getItemHandler();
        // With no level the access is NULL, and stillValid then stays true for any player.
        this.access = blockEntity.getLevel() != null ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()) : ContainerLevelAccess.NULL;

        // One row under the title bar. The fuel slot sits at x 40, just left of the burn bar the
        // screen draws from there; the charge slot closes the row at the energy bar's right end.
        addSlot(new SlotItemHandler(itemHandler, GeneratorBlockEntity.SPEED_UPGRADE_SLOT, 8, 24));
        addSlot(new SlotItemHandler(itemHandler, GeneratorBlockEntity.FUEL_SLOT, 40, 24));
        addSlot(new SlotItemHandler(itemHandler, GeneratorBlockEntity.CHARGE_SLOT, 152, 24));

        // Main inventory indices 9..35 in three rows, then the hotbar 0..8 below. These become
        // menu slots 3..29 and 30..38. For example, row 1, col 0 is inventory index 18 at y 124.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 106 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 164));
        }
    }

    /**
     * Client-side factory. It reads the position the server wrote and throws if no generator is
     * there, since the menu can't be built without it.
     */
    public static GeneratorMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInv.player.level().getBlockEntity(pos);
        if (be instanceof GeneratorBlockEntity generator) {
            return new GeneratorMenu(windowId, playerInv, generator);
        }
        throw new IllegalStateException("No Seltanix Generator block entity at " + pos);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack moving = original.copy();
        // Must equal the number of machine slots added first in the constructor; changing one
        // means changing the other.
        final int machineSlotCount = 3;

        // From a machine slot, items go to the player slots, filling from the last one. From the
        // player, each machine slot takes only what its handler accepts, so speed chips land in 0,
        // fuel in 1 and chargeable items in 2.
        if (index < machineSlotCount) {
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
        // A non-empty result makes the caller repeat the move, and EMPTY stops it.
        return moving;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays valid only while a generator block is still at the position and the player is
        // within reach.
        return stillValid(access, player, ModBlocks.GENERATOR.get());
    }
}
