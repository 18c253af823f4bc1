/*
 * Builds the container menu for the redstone proxy editor and syncs the proxy's position to the
 * client through data slots, with each int split over two adjacent slots. On the server, slot
 * values are computed on demand from the live block entity. On the client, slot updates land in a
 * raw array and are decoded back into ints, and a ready pair tells the client those values have
 * arrived.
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

import org.jetbrains.annotations.Nullable;

/**
 * Menu behind the redstone proxy editor. It only carries the proxy position; the editor state
 * travels in snapshot payloads, which the server answers for this menu's container id.
 */
public class FlightControlRedstoneProxyMenu extends AbstractContainerMenu {
    /**
     * Each value uses an even base index plus the odd index after it, so eight slots carry four
     * ints.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_COUNT = 8;

    @Nullable
    private final FlightControlRedstoneProxyBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public FlightControlRedstoneProxyMenu(int containerId, Inventory playerInventory) {
        // With no block entity, every value is read from clientData, which only slot updates fill.
        this(containerId, playerInventory, null);
    }

    public FlightControlRedstoneProxyMenu(int containerId, Inventory playerInventory,
                                          @Nullable FlightControlRedstoneProxyBlockEntity blockEntity) {
        super(PlatformHooks.REDSTONE_PROXY_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            // Slots are added in index order, so the slot at position i reads and writes data
            // index i.
            addDataSlot(new ProxyDataSlot(i));
        }
    }

    /**
     * The proxy this menu was opened on; null on the client.
     */
    @Nullable
    public FlightControlRedstoneProxyBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        return new BlockPos(value(DATA_X), value(DATA_Y), value(DATA_Z));
    }

    public boolean hasServerData() {
        // The server always encodes 1 for this pair, which is what marks the client's copy as
        // filled in.
        return value(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * The proxy must still be there (the same one, on the server) and within eight blocks.
     */
    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // On the client blockEntity is null, so only the entity type at the decoded position and
        // the distance to the block centre are checked.
        return player.level().getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy
                && (blockEntity == null || proxy == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        // Clearing the low bit gives the pair's base and index - base gives the part: index 5 has
        // base 4 (DATA_Y) and part 1, while index 4 has part 0.
        int base = index - (index & 1);
        BlockPos pos = blockEntity.getBlockPos();
        int raw = switch (base) {
            case DATA_READY -> 1;
            case DATA_X -> pos.getX();
            case DATA_Y -> pos.getY();
            case DATA_Z -> pos.getZ();
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(raw, index - base);
    }

    private int value(int baseIndex) {
        // Joins the slot at baseIndex and the one after it back into one int, so callers must pass
        // an even base.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class ProxyDataSlot extends DataSlot {
        private final int index;

        ProxyDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Only the client array is written; on the server getDataValue never reads it, so
            // writes there do not change what is sent.
            clientData[index] = value;
        }
    }
}
