/*
 * Mirrors the attitude display's position and settings into 24 integer data slots, where each int
 * value takes two slots and each double four. The server menu holds the block entity, and get
 * encodes each part from its current values. The client menu has a null block entity and collects
 * the synced parts in clientData through set. The getters decode from whichever source applies,
 * and stillValid checks the decoded position.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the attitude display: its position and hologram settings over data slots (ints two,
 * doubles four).
 */
public class AttitudeDisplayMenu extends AbstractContainerMenu {
    /**
     * The six ints fill slots 0..11 and the three doubles fill 12..23.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_SHOW_GROUND_PLANE = 8;
    private static final int DATA_SHOW_AXES = 10;
    private static final int DATA_HEIGHT = 12;
    private static final int DATA_SCALE = 16;
    private static final int DATA_GROUND_PLANE_HEIGHT = 20;
    private static final int DATA_COUNT = 24;

    private final AttitudeDisplayBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public AttitudeDisplayMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AttitudeDisplayMenu(int containerId, Inventory playerInventory, AttitudeDisplayBlockEntity blockEntity) {
        super(PlatformHooks.ATTITUDE_DISPLAY_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new DisplayDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        // The client's clientData starts at 0, so this reads false until the server's 1 arrives.
        return intValue(DATA_READY) != 0;
    }

    public double getDisplayHeight() {
        return doubleValue(DATA_HEIGHT);
    }

    public double getDisplayScale() {
        return doubleValue(DATA_SCALE);
    }

    public double getGroundPlaneHeight() {
        return doubleValue(DATA_GROUND_PLANE_HEIGHT);
    }

    public boolean isShowGroundPlane() {
        return intValue(DATA_SHOW_GROUND_PLANE) != 0;
    }

    public boolean isShowAxes() {
        return intValue(DATA_SHOW_AXES) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The player has to stay within 8 blocks of the block centre (64 is the squared distance),
        // and the block entity at the synced position must still be an attitude display.
        return player.level().getBlockEntity(pos) instanceof AttitudeDisplayBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        if (index < DATA_HEIGHT) {
            // Clearing the low bit finds the int's start. For example, index 5 gives base 4 (Y)
            // and part 1.
            int base = index - (index & 1);
            BlockPos pos = blockEntity.getBlockPos();
            int raw = switch (base) {
                case DATA_READY -> 1;
                case DATA_X -> pos.getX();
                case DATA_Y -> pos.getY();
                case DATA_Z -> pos.getZ();
                case DATA_SHOW_GROUND_PLANE -> blockEntity.isShowGroundPlane() ? 1 : 0;
                case DATA_SHOW_AXES -> blockEntity.isShowAxes() ? 1 : 0;
                // Every even index below 12 is a listed case, so this default is not reached.
                default -> 0;
            };
            return DataSlotCodec.encodeIntPart(raw, index - base);
        }
        // The offset is rounded down to a multiple of four. For example, index 18 gives 12 + 6/4·4
        // = 16 (scale) with part 2.
        int base = DATA_HEIGHT + (index - DATA_HEIGHT) / 4 * 4;
        double value = switch (base) {
            case DATA_HEIGHT -> blockEntity.getDisplayHeight();
            case DATA_SCALE -> blockEntity.getDisplayScale();
            case DATA_GROUND_PLANE_HEIGHT -> blockEntity.getGroundPlaneHeight();
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(value, index - base);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private final class DisplayDataSlot extends DataSlot {
        private final int index;

        DisplayDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Only the client copy changes; the server values come from the block entity.
            clientData[index] = value;
        }
    }
}
