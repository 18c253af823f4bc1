/*
 * Container menu for the receiver block that holds no slots; it binds to the receiver block entity
 * and closes once that block is gone.
 */
package com.seltanix.menu;

import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ReceiverMenu extends AbstractContainerMenu {
    public final ReceiverBlockEntity blockEntity;
    private final ContainerLevelAccess access;

    public ReceiverMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Client-side constructor: reads the block position from the open-screen buffer and looks
        // up the block entity in the client level.
        this(containerId, playerInventory, playerInventory.player.level().getBlockEntity(extraData.readBlockPos()));
    }

    public ReceiverMenu(int containerId, Inventory playerInventory, BlockEntity blockEntity) {
        super(ModMenus.RECEIVER_MENU.get(), containerId);
        // A null or wrong-type block entity throws, since instanceof is false for both.
        if (blockEntity instanceof ReceiverBlockEntity receiver) {
            this.blockEntity = receiver;
        } else {
            throw new IllegalStateException("Incorrect block entity class");
        }
        this.access = ContainerLevelAccess.create(this.blockEntity.getLevel(), this.blockEntity.getBlockPos());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing, as the menu has no slots of its own.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The vanilla helper closes the menu when the block at the stored position is no longer
        // the receiver or the player is too far away.
        return stillValid(this.access, player, ModBlocks.RECEIVER.get());
    }
}
