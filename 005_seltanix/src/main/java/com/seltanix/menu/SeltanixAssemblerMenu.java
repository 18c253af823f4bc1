/*
 * Drives the assembler's container menu for one assembler block entity, whose item handler backs
 * its twelve machine slots. The constructor places eight input slots on a ring around a central
 * output slot that refuses placement, plus three upgrade slots, followed by the player inventory.
 * quickMoveStack routes shift-clicks by item type into those ranges. Button ids cycle a side's
 * mode on the block entity, and stillValid ties the menu to the block at its position.
 */
package com.seltanix.menu;

import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.inventory.AssemblerItemHandler;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SeltanixAssemblerMenu extends AbstractContainerMenu {
    public final SeltanixAssemblerBlockEntity blockEntity;
    private final AssemblerItemHandler itemHandler;
    private final ContainerLevelAccess access;

    public SeltanixAssemblerMenu(int windowId, Inventory playerInv, SeltanixAssemblerBlockEntity blockEntity) {
        super(ModMenus.ASSEMBLER_MENU.get(), windowId);
        this.blockEntity = blockEntity;
        this.itemHandler = blockEntity.getItemHandler();
        // Falls back to ContainerLevelAccess.NULL when the block entity has no level yet.
        this.access = blockEntity.getLevel() != null ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()) : ContainerLevelAccess.NULL;

        int cx = 78;
        int cy = 74;
        int radius = 27;
        // Screen y grows downward, so y subtracts the sine. Angle 90 at i = 0 gives (70, 39),
        // above the centre, and angle 0 at i = 2 gives (97, 66). The -8 centres each 16 px slot on
        // its ring point.
        double[] anglesDeg = new double[] {90, 45, 0, -45, -90, -135, 180, 135};

        // Input slots form a ring around the central output slot
        for (int i = 0; i < 8; i++) {
            double rad = Math.toRadians(anglesDeg[i]);
            int sx = cx + (int) Math.round(radius * Math.cos(rad)) - 8;
            int sy = cy - (int) Math.round(radius * Math.sin(rad)) - 8;
            addSlot(new SlotItemHandler(itemHandler, i, sx, sy));
        }
        // Output slot 8 rejects every placement, so neither clicks nor shift-clicks can put items
        // into it.
        addSlot(new SlotItemHandler(itemHandler, 8, cx - 8, cy - 8) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        // Handler slots 9 to 11 form the upgrade column; quickMoveStack treats slot 9 alone as the
        // storage upgrade target.
        addSlot(new SlotItemHandler(itemHandler, 9, 150, 20));
        addSlot(new SlotItemHandler(itemHandler, 10, 150, 40));
        addSlot(new SlotItemHandler(itemHandler, 11, 150, 58));

        // Menu slots 12 to 38 map to inventory indices 9 to 35, and 39 to 47 map to the hotbar at
        // y 200.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 142 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 200));
        }
    }

    public static SeltanixAssemblerMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInv.player.level().getBlockEntity(pos);
        if (be instanceof SeltanixAssemblerBlockEntity assembler) {
            return new SeltanixAssemblerMenu(windowId, playerInv, assembler);
        }
        // The menu needs the block entity at the sent position; without it opening fails.
        throw new IllegalStateException("No Seltanix Assembler block entity at " + pos);
    }

    /**
     * Example: id 3 passes side index 3 with true, and id 103 passes the same side with false. A
     * negative or out-of-range index goes to the superclass.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // id % 100 selects the side; ids below 100 and from 100 up cycle in opposite directions
        int dirIndex = id % 100;
        Direction[] values = Direction.values();
        if (dirIndex >= 0 && dirIndex < values.length) {
            blockEntity.cycleSideMode(values[dirIndex], id < 100);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    /**
     * Machine slots 0 to 11 empty into the player slots, trying the end of the list first. From
     * the player side, storage upgrades go only to slot 9, speed and efficiency upgrades to slots
     * 10 to 11, and everything else to inputs 0 to 7, never the output.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack moving = original.copy();
        final int machineSlotCount = 12;

        if (index < machineSlotCount) {
            if (!moveItemStackTo(original, machineSlotCount, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved;
            if (original.getItem() instanceof StorageUpgradeItem) {
                moved = moveItemStackTo(original, 9, 10, false);
            } else if (original.getItem() instanceof SpeedUpgradeItem || original.getItem() instanceof EfficiencyUpgradeItem) {
                moved = moveItemStackTo(original, 10, 12, false);
            } else {
                moved = moveItemStackTo(original, 0, 8, false);
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }

        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moving;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.SELTANIX_ASSEMBLER.get());
    }
}
