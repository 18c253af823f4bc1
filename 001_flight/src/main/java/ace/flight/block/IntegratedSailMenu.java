/*
 * Serves the settings screen of an integrated sail with its position, enabled flag and mode. On
 * the server the menu holds the block entity, and each data slot reads live values from it. On the
 * client it holds none: synced slot values land in clientData, and the same getters read from
 * there. Every value is one int carried in two consecutive slots, split and joined by
 * DataSlotCodec. Button clicks act only where the block entity exists, by writing new settings
 * into it.
 */
package ace.flight.block;

import ace.flight.physics.IntegratedSailMode;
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
 * Menu of an integrated sail: whether it is enabled and its mode. Button 0 toggles enabled,
 * button 1 switches to the next mode.
 */
public class IntegratedSailMenu extends AbstractContainerMenu {
    public static final int BUTTON_TOGGLE_ENABLED = 0;
    public static final int BUTTON_NEXT_MODE = 1;
    /**
     * Each constant is the first of the two slots carrying one int, and the value's second part
     * sits at the next index. That is why the constants step by two and DATA_COUNT is twice the
     * number of values.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_ENABLED = 8;
    private static final int DATA_MODE = 10;
    private static final int DATA_COUNT = 12;

    @Nullable
    private final IntegratedSailBlockEntity blockEntity;
    /**
     * Raw slot values received from the server, indexed like the data slots; they are all zero
     * until the first sync, so DATA_READY reads 0 before then.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public IntegratedSailMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public IntegratedSailMenu(int containerId, Inventory playerInventory, @Nullable IntegratedSailBlockEntity blockEntity) {
        super(PlatformHooks.INTEGRATED_SAIL_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new SailDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        // On the client the position is rebuilt from the synced X, Y and Z slot pairs.
        return new BlockPos(value(DATA_X), value(DATA_Y), value(DATA_Z));
    }

    public boolean hasServerData() {
        return value(DATA_READY) != 0;
    }

    public boolean isEnabled() {
        return value(DATA_ENABLED) != 0;
    }

    public IntegratedSailMode getMode() {
        return IntegratedSailMode.fromId(value(DATA_MODE));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client holds no block entity, so a click there returns false; the server also
        // refuses once the sail has been removed.
        if (blockEntity == null || blockEntity.isRemoved()) return false;
        if (id == BUTTON_TOGGLE_ENABLED) {
            blockEntity.setSettings(!blockEntity.getDefaultEnabled(), blockEntity.getMode());
            return true;
        }
        if (id == BUTTON_NEXT_MODE) {
            IntegratedSailMode[] modes = IntegratedSailMode.values();
            blockEntity.setSettings(blockEntity.getDefaultEnabled(),
                    modes[(blockEntity.getMode().ordinal() + 1) % modes.length]);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The menu closes when the sail's block entity is gone or the player is more than 8 blocks
        // from the block centre (64 is that distance squared).
        return player.level().getBlockEntity(pos) instanceof IntegratedSailBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        // Clearing the low bit finds the value's first slot; index 5 gives base 4 (DATA_Y) and
        // part 1. Both slots of a pair compute the same raw value and encode different parts of
        // it.
        int base = index - (index & 1);
        BlockPos pos = blockEntity.getBlockPos();
        int raw = switch (base) {
            // The server always reports 1, so the client sees ready once this pair has arrived.
            case DATA_READY -> 1;
            case DATA_X -> pos.getX();
            case DATA_Y -> pos.getY();
            case DATA_Z -> pos.getZ();
            case DATA_ENABLED -> blockEntity.getDefaultEnabled() ? 1 : 0;
            case DATA_MODE -> blockEntity.getMode().id();
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(raw, index - base);
    }

    private int value(int baseIndex) {
        // Joins the parts stored at baseIndex and baseIndex + 1; on the server this round-trips
        // through the encoder.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class SailDataSlot extends DataSlot {
        private final int index;

        SailDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Only the client keeps synced values; on the server get() keeps reading the block
            // entity.
            clientData[index] = value;
        }
    }
}
