/*
 * Drives the battery's container menu, opened either on a placed battery block or on a battery
 * item held in a hand. fromNetwork reads a leading flavor byte and picks the matching constructor.
 * Both constructors lay out the same two battery slots and the player inventory, and getHandler
 * hands the slots whichever item handler that mode filled in. Button clicks cycle a face's mode,
 * either through the block entity or by rewriting the held stack's battery data component.
 * stillValid and quickMoveStack also branch on which of blockEntity and batteryStack is set.
 */
package com.seltanix.menu;

import com.seltanix.block.BatteryFaceMode;
import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.data.BatteryData;
import com.seltanix.inventory.BatteryItemHandler;
import com.seltanix.inventory.BatteryItemStackHandler;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class BatteryMenu extends AbstractContainerMenu {
    /**
     * Exactly one mode is populated: blockEntity with blockHandler, or hand, batteryStack and
     * stackHandler; the others stay null or EMPTY.
     */
    public final SeltanixBatteryBlockEntity blockEntity;
    public final InteractionHand hand;
    public final ItemStack batteryStack;
    private final BatteryItemHandler blockHandler;
    private final BatteryItemStackHandler stackHandler;
    private final ContainerLevelAccess access;

    public BatteryMenu(int windowId, Inventory playerInv, SeltanixBatteryBlockEntity blockEntity) {
        super(ModMenus.BATTERY_MENU.get(), windowId);
        this.blockEntity = blockEntity;
        this.hand = null;
        this.batteryStack = ItemStack.EMPTY;
        this.blockHandler = blockEntity.getItemHandler();
        this.stackHandler = null;
        // Falls back to ContainerLevelAccess.NULL when the block entity has no level yet.
        this.access = blockEntity.getLevel() != null ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()) : ContainerLevelAccess.NULL;

        addBatterySlots();
        addPlayerSlots(playerInv);
    }

    public BatteryMenu(int windowId, Inventory playerInv, InteractionHand hand) {
        super(ModMenus.BATTERY_MENU.get(), windowId);
        this.blockEntity = null;
        this.hand = hand;
        // Keeps the stack held at open time; both face edits and stillValid work on this stack.
        this.batteryStack = playerInv.player.getItemInHand(hand);
        this.blockHandler = null;
        this.stackHandler = new BatteryItemStackHandler(batteryStack);
        this.access = ContainerLevelAccess.NULL;

        addBatterySlots();
        addPlayerSlots(playerInv);
    }

    /**
     * Flavor 0 means a block position follows; any other byte means an InteractionHand enum
     * follows.
     */
    public static BatteryMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        byte flavor = buf.readByte();
        if (flavor == 0) {
            BlockPos pos = buf.readBlockPos();
            BlockEntity be = playerInv.player.level().getBlockEntity(pos);
            if (be instanceof SeltanixBatteryBlockEntity battery) {
                return new BatteryMenu(windowId, playerInv, battery);
            }
            // A menu cannot be built without the matching block entity at the sent position, so
            // opening fails loudly.
            throw new IllegalStateException("No Seltanix Battery block entity at " + pos);
        } else {
            InteractionHand hand = buf.readEnum(InteractionHand.class);
            return new BatteryMenu(windowId, playerInv, hand);
        }
    }

    /**
     * Handler slots 0 and 1 become menu slots 0 and 1; quickMoveStack relies on them coming first.
     */
    private void addBatterySlots() {
        addSlot(new SlotItemHandler(getHandler(), 0, 8, 24));
        addSlot(new SlotItemHandler(getHandler(), 1, 70, 24));
    }

    /**
     * Menu slots 2 to 28 map to inventory indices 9 to 35 (three rows of 18 px pitch from y 106),
     * and menu slots 29 to 37 map to hotbar indices 0 to 8 at y 164.
     */
    private void addPlayerSlots(Inventory playerInv) {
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
     * Returns blockHandler in block mode, otherwise the handler built around the held stack.
     */
    public IItemHandler getHandler() {
        return blockHandler != null ? blockHandler : stackHandler;
    }

    public boolean isBlockMode() {
        return blockEntity != null;
    }

    /**
     * Example: id 105 gives face index 5 cycled backwards, and id 3 gives face index 3 cycled
     * forwards. A negative id keeps its sign under %, so it fails the range check and the click is
     * refused.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // id % 100 selects the face; ids of 100 and above cycle the mode backwards
        int directionIndex = id % 100;
        boolean reverse = id >= 100;
        if (directionIndex < 0 || directionIndex >= Direction.values().length) {
            return false;
        }
        Direction direction = Direction.from3DDataValue(directionIndex);
        if (blockEntity != null) {
            blockEntity.cycleFace(direction, reverse);
            return true;
        }
        if (batteryStack.has(ModDataComponents.BATTERY_DATA.get())) {
            BatteryData current = batteryStack.getOrDefault(ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
            // Clones the faces array so the BatteryData read from the stack is left untouched
            // until the new copy is set.
            int[] faces = current.faces().clone();
            BatteryFaceMode[] modes = BatteryFaceMode.values();
            // Refuses the click when the stored array is too short or holds an ordinal outside
            // BatteryFaceMode.
            if (directionIndex >= faces.length || faces[directionIndex] < 0 || faces[directionIndex] >= modes.length) {
                return false;
            }
            BatteryFaceMode mode = modes[faces[directionIndex]];
            BatteryFaceMode next = reverse ? mode.previous() : mode.next();
            faces[directionIndex] = next.ordinal();
            batteryStack.set(ModDataComponents.BATTERY_DATA.get(), current.withFaces(faces));
            return true;
        }
        // Returns false when the held stack carries no battery data component.
        return false;
    }

    /**
     * Battery slots (0 to 1) empty into the player slots, trying the end of the list first. Player
     * slots move into the two battery slots. A partial move still returns the copy, and vanilla
     * repeats the call until it gets EMPTY.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack moving = original.copy();
        final int machineSlotCount = 2;

        if (index < machineSlotCount) {
            if (!moveItemStackTo(original, machineSlotCount, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(original, 0, machineSlotCount, false)) {
            return ItemStack.EMPTY;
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
        if (blockEntity != null) {
            return stillValid(access, player, ModBlocks.SELTANIX_BATTERY.get());
        }
        // Item mode stays valid while the held stack is not empty; block mode uses the vanilla
        // block and distance check.
        return !batteryStack.isEmpty();
    }
}
