/*
 * Feeds a mouse flight controller's settings screen with its position, default enable flag, body
 * forward facing, view lock, whether a seat is bound and whether it is active. The server-side
 * menu reads each value straight from the block entity when the data slots are polled. The
 * client-side menu, built with a null block entity, stores what arrives in clientData and decodes
 * from there. Each int spans two adjacent slots, whose parts DataSlotCodec splits and joins.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the mouse flight controller: its position and state for a settings screen. Every value
 * is an int over two data slots.
 */
public class MouseFlightControllerMenu extends AbstractContainerMenu {
    /**
     * Each constant is the first slot of a two-slot value; the value's second part is at the next
     * index, hence the step of two.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_FORWARD = 10;
    private static final int DATA_VIEW_LOCK = 12;
    private static final int DATA_SEAT_BOUND = 14;
    private static final int DATA_ACTIVE = 16;
    private static final int DATA_COUNT = 18;

    private final MouseFlightControllerBlockEntity blockEntity;
    /**
     * Client copy of the synced slots; it is all zero until the server's values arrive, so
     * hasServerData starts false.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client-side constructor: with no block entity, every slot reads from clientData.
     */
    public MouseFlightControllerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public MouseFlightControllerMenu(int containerId, Inventory playerInventory, MouseFlightControllerBlockEntity blockEntity) {
        super(PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new ControllerDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // This always decodes the slots, so on the server the position goes through the encode and
        // decode round trip in getDataValue.
        return new BlockPos(value(DATA_X), value(DATA_Y), value(DATA_Z));
    }

    public boolean hasServerData() {
        return value(DATA_READY) != 0;
    }

    public boolean isDefaultEnabled() {
        return value(DATA_DEFAULT_ENABLED) != 0;
    }

    public BodyForwardFacing getBodyForwardFacing() {
        // The facing travels as its control index and is mapped back by fromControlIndex.
        return BodyForwardFacing.fromControlIndex(value(DATA_FORWARD));
    }

    public boolean isViewLockEnabled() {
        return value(DATA_VIEW_LOCK) != 0;
    }

    public boolean isSeatBound() {
        return value(DATA_SEAT_BOUND) != 0;
    }

    public boolean isActive() {
        return value(DATA_ACTIVE) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The position comes from the synced slots, so on the client it means something only after
        // the first sync.
        BlockPos pos = getBlockPos();
        // A creative computer's built-in terminal sits at the computer's position.
        return MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(pos)) != null
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        // Both slots of a pair share a base and encode different parts of one raw value; index 17
        // has base 16 (DATA_ACTIVE) and part 1.
        int base = index - (index & 1);
        BlockPos pos = blockEntity.getBlockPos();
        int raw = switch (base) {
            case DATA_READY -> 1;
            case DATA_X -> pos.getX();
            case DATA_Y -> pos.getY();
            case DATA_Z -> pos.getZ();
            case DATA_DEFAULT_ENABLED -> blockEntity.defaultEnabled ? 1 : 0;
            case DATA_FORWARD -> blockEntity.bodyForwardFacing.controlIndex();
            case DATA_VIEW_LOCK -> blockEntity.mouseViewLockEnabled ? 1 : 0;
            // Only whether a seat link exists is sent, not the seat's position.
            case DATA_SEAT_BOUND -> blockEntity.getLinkedMouseSeatPos() != null ? 1 : 0;
            // Active mirrors the block entity's lastTotalPowered flag.
            case DATA_ACTIVE -> blockEntity.lastTotalPowered ? 1 : 0;
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(raw, index - base);
    }

    private int value(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class ControllerDataSlot extends DataSlot {
        private final int index;

        ControllerDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Receives synced values on the client; the server-side get() never reads clientData.
            clientData[index] = value;
        }
    }
}
