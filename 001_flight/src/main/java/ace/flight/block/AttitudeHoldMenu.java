/*
 * Mirrors an attitude hold block entity's settings and attitude into a fixed run of 32 integer
 * data slots so the client menu can read them. Each slot index is mapped to one part of one field.
 * On the server, each slot read asks getDataValue, which encodes that part from the live block
 * entity. On the client there is no block entity, so slot writes from sync land in clientData and
 * the same getters decode the parts from there. The public getters therefore behave the same on
 * both sides and differ only in where the raw parts come from.
 */
package ace.flight.block;

import ace.flight.control.AttitudeHoldMode;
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
 * Menu for the attitude hold. On the server every data slot reads the block entity live; on the
 * client the synced parts are decoded. Ints and floats take two slots, doubles four.
 */
public class AttitudeHoldMenu extends AbstractContainerMenu {
    /**
     * Slot layout: each field starts at its base index. Int-like fields and floats use the base
     * slot and the next one; KP and KD use four slots each. For example, KP fills 18–21 and KD
     * 22–25, so PITCH starts at 26. DATA_COUNT is one past YAW's second slot.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_MODE = 8;
    private static final int DATA_FORWARD = 10;
    private static final int DATA_LOCKED = 12;
    private static final int DATA_DEFAULT_ENABLED = 14;
    private static final int DATA_HAS_ATTITUDE = 16;
    private static final int DATA_KP = 18;
    private static final int DATA_KD = 22;
    private static final int DATA_PITCH = 26;
    private static final int DATA_ROLL = 28;
    private static final int DATA_YAW = 30;
    private static final int DATA_COUNT = 32;

    /**
     * Null when the menu is built on the client; getDataValue uses that null to choose the synced
     * array over live values.
     */
    private final AttitudeHoldBlockEntity blockEntity;
    /**
     * Raw parts received from sync, indexed like the slots. The array stays all zero until the
     * first values arrive, so hasServerData reads false until then.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public AttitudeHoldMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AttitudeHoldMenu(int containerId, Inventory playerInventory, AttitudeHoldBlockEntity blockEntity) {
        super(PlatformHooks.ATTITUDE_HOLD_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // One slot is added per index, in order, so that slot i carries part i of the layout.
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new HoldDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // On the client the coordinates are decoded from the synced slots, so until sync they give
        // 0,0,0.
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        // The server always encodes 1 here, so a non-zero value means at least this field has
        // reached the client.
        return intValue(DATA_READY) != 0;
    }

    public double getKp() {
        return doubleValue(DATA_KP);
    }

    public double getKd() {
        return doubleValue(DATA_KD);
    }

    public AttitudeHoldMode getMode() {
        return AttitudeHoldMode.fromControlIndex(intValue(DATA_MODE));
    }

    public BodyForwardFacing getBodyForwardFacing() {
        return BodyForwardFacing.fromControlIndex(intValue(DATA_FORWARD));
    }

    public boolean isForwardDirectionLocked() {
        return intValue(DATA_LOCKED) != 0;
    }

    public boolean getDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean hasAttitudeData() {
        return intValue(DATA_HAS_ATTITUDE) != 0;
    }

    /**
     * Degrees, nose up positive.
     */
    public double getPitch() {
        return floatValue(DATA_PITCH);
    }

    /**
     * Degrees, right wing down positive.
     */
    public double getRoll() {
        return floatValue(DATA_ROLL);
    }

    /**
     * Degrees, Minecraft yaw of the nose.
     */
    public double getYaw() {
        return floatValue(DATA_YAW);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, which allows up to 8 blocks from the block's centre.
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof AttitudeHoldBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        // Client side: the value is whatever HoldDataSlot.set last stored for this index.
        if (blockEntity == null) return clientData[index];
        BlockPos pos = blockEntity.getBlockPos();
        // Each test checks for the next field's base, so the first match is the field that owns
        // the index. For example, index 19 is not below 18 but is below 22, so it returns part 19
        // - 18 = 1 of kp.
        if (index < DATA_X) return intData(index, DATA_READY, 1);
        if (index < DATA_Y) return intData(index, DATA_X, pos.getX());
        if (index < DATA_Z) return intData(index, DATA_Y, pos.getY());
        if (index < DATA_MODE) return intData(index, DATA_Z, pos.getZ());
        if (index < DATA_FORWARD) return intData(index, DATA_MODE, blockEntity.mode.controlIndex());
        if (index < DATA_LOCKED) return intData(index, DATA_FORWARD, blockEntity.bodyForwardFacing.controlIndex());
        if (index < DATA_DEFAULT_ENABLED) return intData(index, DATA_LOCKED, blockEntity.hasForwardIndicatorLink() ? 1 : 0);
        if (index < DATA_HAS_ATTITUDE) return intData(index, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
        if (index < DATA_KP) return intData(index, DATA_HAS_ATTITUDE, blockEntity.hasAttitudeData ? 1 : 0);
        if (index < DATA_KD) return DataSlotCodec.encodeDoublePart(blockEntity.kp, index - DATA_KP);
        if (index < DATA_PITCH) return DataSlotCodec.encodeDoublePart(blockEntity.kd, index - DATA_KD);
        // attitudeDegrees is called again for every pitch, roll or yaw slot read. Its three
        // entries are used as pitch, roll and yaw, in that order.
        double[] attitude = blockEntity.attitudeDegrees();
        if (index < DATA_ROLL) return DataSlotCodec.encodeFloatPart((float) attitude[0], index - DATA_PITCH);
        if (index < DATA_YAW) return DataSlotCodec.encodeFloatPart((float) attitude[1], index - DATA_ROLL);
        return DataSlotCodec.encodeFloatPart((float) attitude[2], index - DATA_YAW);
    }

    private static int intData(int index, int baseIndex, int value) {
        // The part number is the offset from the field's base, 0 or 1 for a two-slot field.
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private int intValue(int baseIndex) {
        // Both parts are read through getDataValue, so the same decode works with live server
        // values and with synced client values.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double floatValue(int baseIndex) {
        return DataSlotCodec.decodeFloat(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private final class HoldDataSlot extends DataSlot {
        private final int index;

        HoldDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Stores into clientData on either side, but the server's get never reads clientData
            // back.
            clientData[index] = value;
        }
    }
}
