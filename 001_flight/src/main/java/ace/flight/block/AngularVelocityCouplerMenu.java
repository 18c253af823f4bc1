/*
 * Carries the angular velocity coupler's settings to a screen through 60 integer data slots, where
 * each int value spans two slots and each double spans four, encoded by DataSlotCodec. On the
 * server the menu holds the block entity, and each slot's get computes its part from live fields.
 * The client menu is built with a null block entity, so the container sync writes the parts into
 * clientData through set, and every getter decodes from there. stillValid works from the decoded
 * position in both cases.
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu for the angular velocity coupler, laid out like the velocity coupler menu. On the server each data slot reads live values from the block
 * entity; on the client, where the block entity is null, values come from the slot copies the
 * container sync writes into clientData.
 */
public class AngularVelocityCouplerMenu extends AbstractContainerMenu {
    /**
     * Layout: ready at 0, position at 2, 4 and 6, enabled at 8, then twelve doubles from 10 in the
     * order kp, kd and positive limit for X, Y and Z. The three negative limits follow at 46, 50
     * and 54, then the forward facing at 58.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_KP_X = 10;
    private static final int DATA_KD_X = 14;
    private static final int DATA_MV_X_POS = 18;
    private static final int DATA_KP_Y = 22;
    private static final int DATA_KD_Y = 26;
    private static final int DATA_MV_Y_POS = 30;
    private static final int DATA_KP_Z = 34;
    private static final int DATA_KD_Z = 38;
    private static final int DATA_MV_Z_POS = 42;
    private static final int DATA_MV_X_NEG = 46;
    private static final int DATA_MV_Y_NEG = 50;
    private static final int DATA_MV_Z_NEG = 54;
    private static final int DATA_FORWARD_FACING = 58;
    /**
     * The forward facing is the last int at 58, and its two parts end at 59, so there are 60
     * slots.
     */
    private static final int DATA_COUNT = 60;

    private final AngularVelocityCouplerBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public AngularVelocityCouplerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AngularVelocityCouplerMenu(int containerId, Inventory playerInventory, AngularVelocityCouplerBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ANGULAR_VELOCITY_COUPLER_MENU_TYPE);
    }

    AngularVelocityCouplerMenu(int containerId, Inventory playerInventory, AngularVelocityCouplerBlockEntity blockEntity, MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new CouplerDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean isDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean hasServerData() {
        // The server always encodes 1 here, while clientData starts at 0, so this stays false on
        // the client until the first sync arrives.
        return intValue(DATA_READY) != 0;
    }

    public double getKpX() {
        return doubleValue(DATA_KP_X);
    }

    public double getKdX() {
        return doubleValue(DATA_KD_X);
    }

    public double getMaxWxPos() {
        return doubleValue(DATA_MV_X_POS);
    }

    public double getMaxWxNeg() {
        return doubleValue(DATA_MV_X_NEG);
    }

    public double getKpY() {
        return doubleValue(DATA_KP_Y);
    }

    public double getKdY() {
        return doubleValue(DATA_KD_Y);
    }

    public double getMaxWyPos() {
        return doubleValue(DATA_MV_Y_POS);
    }

    public double getMaxWyNeg() {
        return doubleValue(DATA_MV_Y_NEG);
    }

    public double getKpZ() {
        return doubleValue(DATA_KP_Z);
    }

    public double getKdZ() {
        return doubleValue(DATA_KD_Z);
    }

    public double getMaxWzPos() {
        return doubleValue(DATA_MV_Z_POS);
    }

    public double getMaxWzNeg() {
        return doubleValue(DATA_MV_Z_NEG);
    }

    public @Nullable BodyForwardFacing getBodyForwardFacing() {
        int encoded = intValue(DATA_FORWARD_FACING);
        // The forward is sent shifted by one so that 0 can mean none; control index 0 travels as
        // 1.
        return encoded > 0 ? BodyForwardFacing.fromControlIndex(encoded - 1) : null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // 64.0 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof AngularVelocityCouplerBlockEntity &&
                player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    // Each int value spans two slots and each double spans four.
    private int getDataValue(int index) {
        // A null block entity marks the client side, where only synced copies exist.
        if (blockEntity == null) return clientData[index];
        // Each check tests against the next field's start, so the first true branch names the
        // field. For example, index 5 fails the test below DATA_Y (4) and passes the test below
        // DATA_Z (6), so it is part 1 of Y.
        if (index < DATA_X) return intData(index, DATA_READY, 1);
        if (index < DATA_Y) return intData(index, DATA_X, blockEntity.getBlockPos().getX());
        if (index < DATA_Z) return intData(index, DATA_Y, blockEntity.getBlockPos().getY());
        if (index < DATA_DEFAULT_ENABLED) return intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
        if (index < DATA_KP_X) return intData(index, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
        if (index < DATA_FORWARD_FACING) return doubleData(index);
        // Only indices 58 and 59 reach this line.
        return intData(index, DATA_FORWARD_FACING,
                blockEntity.getBodyForwardFacing() != null ? blockEntity.getBodyForwardFacing().controlIndex() + 1 : 0);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private static int intData(int dataIndex, int baseIndex, int value) {
        // The part number is the offset from the field's start, 0 or 1.
        return DataSlotCodec.encodeIntPart(value, dataIndex - baseIndex);
    }

    private int doubleData(int dataIndex) {
        int relative = dataIndex - DATA_KP_X;
        // relative / 4 selects the field in layout order, and relative % 4 selects the part. For
        // example, index 46 gives relative 36, which is field 9 (maxWxNeg), part 0. The case order
        // must follow the DATA_* constants.
        double value = switch (relative / 4) {
            case 0 -> blockEntity.kpX;
            case 1 -> blockEntity.kdX;
            case 2 -> blockEntity.maxWxPos;
            case 3 -> blockEntity.kpY;
            case 4 -> blockEntity.kdY;
            case 5 -> blockEntity.maxWyPos;
            case 6 -> blockEntity.kpZ;
            case 7 -> blockEntity.kdZ;
            case 8 -> blockEntity.maxWzPos;
            case 9 -> blockEntity.maxWxNeg;
            case 10 -> blockEntity.maxWyNeg;
            case 11 -> blockEntity.maxWzNeg;
            // Indices 10..57 give relative values 0..47 and field numbers 0..11, so this default
            // is not reached from getDataValue.
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(value, relative % 4);
    }

    private final class CouplerDataSlot extends DataSlot {
        private final int index;

        CouplerDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            // The container calls this on the server to find the part to send.
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // The container sync on the client stores each received part; reads then decode pairs
            // or quads from clientData.
            clientData[index] = value;
        }
    }
}
