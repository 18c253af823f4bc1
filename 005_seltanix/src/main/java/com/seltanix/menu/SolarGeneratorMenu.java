/*
 * Builds the solar generator's container menu over the block entity's own item handler: two
 * machine slots, then the player's main inventory and hotbar. On the client, fromNetwork reads the
 * block position from the buffer and finds the block entity in the player's level. Shift-clicks
 * move stacks only between the machine range and the player range, and stillValid ties the menu to
 * the generator block at its position.
 */
package com.seltanix.menu;

import com.seltanix.block.SolarGeneratorBlockEntity;
import com.seltanix.inventory.SolarGeneratorItemHandler;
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
 * Menu slot order is: 0 power upgrade, 1 charge, then 36 player slots. quickMoveStack relies on
 * this order; the screen picks slot icons by handler index.
 */
public class SolarGeneratorMenu extends AbstractContainerMenu {
    public final SolarGeneratorBlockEntity blockEntity;
    private final SolarGeneratorItemHandler itemHandler;
    private final ContainerLevelAccess access;

    public SolarGeneratorMenu(int windowId, Inventory playerInv, SolarGeneratorBlockEntity blockEntity) {
        super(ModMenus.SOLAR_GENERATOR_MENU.get(), windowId);
        this.blockEntity = blockEntity;
        this.itemHandler = blockEntity.getItemHandler();
        // ContainerLevelAccess.NULL is used when the block entity has no level.
        this.access = blockEntity.getLevel() != null ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()) : ContainerLevelAccess.NULL;

        // One row under the title bar, at the two ends of the energy bar below it.
        addSlot(new SlotItemHandler(itemHandler, SolarGeneratorBlockEntity.POWER_UPGRADE_SLOT, 8, 24));
        addSlot(new SlotItemHandler(itemHandler, SolarGeneratorBlockEntity.CHARGE_SLOT, 152, 24));

        // Main inventory indices 9 to 35 in three rows of 18-pixel cells from y 106; for example,
        // row 1, column 2 is index 2 + 9 + 9 = 20, drawn at (44, 124).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 106 + row * 18));
            }
        }
        // Hotbar indices 0 to 8, on a row of their own at y 164, four pixels below the last main
        // row, which ends at 160.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 164));
        }
    }

    public static SolarGeneratorMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInv.player.level().getBlockEntity(pos);
        if (be instanceof SolarGeneratorBlockEntity generator) {
            return new SolarGeneratorMenu(windowId, playerInv, generator);
        }
        throw new IllegalStateException("No Seltanix Solar Generator block entity at " + pos);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Returning EMPTY tells the caller that nothing moved.
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        // moveItemStackTo shrinks original in place, so this copy keeps the stack as it was before
        // the move, to be returned.
        ItemStack moving = original.copy();
        final int machineSlotCount = 2;

        // From the player, each machine slot takes only what its handler accepts, so power chips
        // land in 0 and chargeable items in 1.
        if (index < machineSlotCount) {
            // Machine slots 0 and 1 send stacks to menu slots 2 to 37; reverse order tries the
            // hotbar first.
            if (!moveItemStackTo(original, machineSlotCount, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(original, 0, machineSlotCount, false)) {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared; a partly moved stack only marks the slot changed.
        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moving;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.SOLAR_GENERATOR.get());
    }
}
