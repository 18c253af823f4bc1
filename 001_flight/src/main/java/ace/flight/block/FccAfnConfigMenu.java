/*
 * Lets a player edit the two single-item frequency slots of a creative flight control computer's
 * AFN position broadcast and turn the broadcast on or off. The server menu wraps the block
 * entity's own frequency container and computes its data slots live from the block entity. The
 * client menu has no block entity: it gets a local two-slot container and reads the block
 * position, broadcast flag and status from the synced data. Each int value takes two data slots,
 * split and joined by DataSlotCodec.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * AFN configuration of a creative flight control computer: the two frequency slots (one item
 * each) of its position broadcast and the player's inventory, with whether it broadcasts and the
 * last broadcast's status. Button 0 starts or stops the broadcast.
 */
public class FccAfnConfigMenu extends AbstractContainerMenu {
    public static final int BUTTON_TOGGLE_BROADCAST = 0;
    private static final int FREQUENCY_SLOTS = 2;
    /**
     * Each value's base index is even, and the odd index after it holds its second part. The six
     * values use indexes 0 to 11, so DATA_COUNT is 12.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_BROADCASTING = 8;
    private static final int DATA_STATUS = 10;
    private static final int DATA_COUNT = 12;

    @Nullable
    private final CreativeFlightControlComputerBlockEntity blockEntity;
    /**
     * Client copy of the raw slot values, written by AfnDataSlot.set. It stays all zero until the
     * first sync, so hasServerData is false until then.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public FccAfnConfigMenu(int containerId, Inventory playerInventory) {
        // Client constructor: the frequency slots show a local container, and the screen's values
        // come only from synced data.
        this(containerId, playerInventory, null, new SimpleContainer(FREQUENCY_SLOTS));
    }

    public FccAfnConfigMenu(int containerId, Inventory playerInventory, CreativeFlightControlComputerBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, blockEntity.getAfnFrequencies());
    }

    private FccAfnConfigMenu(int containerId, Inventory playerInventory,
                             @Nullable CreativeFlightControlComputerBlockEntity blockEntity, Container frequencies) {
        super(PlatformHooks.FCC_AFN_CONFIG_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < FREQUENCY_SLOTS; i++) {
            // Frequency slots are menu indexes 0 and 1. The main inventory takes indexes 2 to 28
            // (inventory slots 9 to 35), and the hotbar takes 29 to 37 (inventory slots 0 to 8).
            addSlot(new Slot(frequencies, i, 44 + i * 72, 50) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new AfnDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        // On the client, reads the coordinates sent in the data slots, so it is 0,0,0 until the
        // first sync arrives.
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public boolean isBroadcasting() {
        return intValue(DATA_BROADCASTING) != 0;
    }

    public AfnPositionBroadcastStatus getStatus() {
        AfnPositionBroadcastStatus[] values = AfnPositionBroadcastStatus.values();
        int ordinal = intValue(DATA_STATUS);
        // An ordinal outside the enum falls back to NOT_INSTALLED.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AfnPositionBroadcastStatus.NOT_INSTALLED;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Works only on the server, where blockEntity is set. The client menu and a removed
        // computer refuse the click.
        if (id != BUTTON_TOGGLE_BROADCAST || blockEntity == null || blockEntity.isRemoved()) return false;
        blockEntity.setAfnBroadcasting(!blockEntity.isAfnBroadcasting());
        return true;
    }

    /**
     * Shift-click moves between the frequency slots and the player's inventory, one item at a time.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // From a frequency slot the item goes into the inventory, filling from the end. From the
        // inventory it goes into the frequency slots, filling from the start.
        if (!(index < FREQUENCY_SLOTS ? moveItemStackTo(stack, FREQUENCY_SLOTS, slots.size(), true)
                : moveItemStackTo(stack, 0, FREQUENCY_SLOTS, false))) {
            // Returning EMPTY tells the caller that nothing moved.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The client menu accepts any computer at the synced position, while the server menu
        // requires its own instance. 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity computer
                && (blockEntity == null || computer == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        // Clears the low bit to find the value's base index. For example, index 5 gives base 4
        // (DATA_Y) and part 1.
        int base = index - (index & 1);
        BlockPos pos = blockEntity.getBlockPos();
        int raw = switch (base) {
            case DATA_READY -> 1;
            case DATA_X -> pos.getX();
            case DATA_Y -> pos.getY();
            case DATA_Z -> pos.getZ();
            case DATA_BROADCASTING -> blockEntity.isAfnBroadcasting() ? 1 : 0;
            case DATA_STATUS -> blockEntity.getAfnStatus().ordinal();
            default -> 0;
        };
        // Sends only the part (0 or 1) of the raw int that this slot carries.
        return DataSlotCodec.encodeIntPart(raw, index - base);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    /**
     * On the server, get is polled for syncing. On the client, set stores what arrives.
     */
    private final class AfnDataSlot extends DataSlot {
        private final int index;

        AfnDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
