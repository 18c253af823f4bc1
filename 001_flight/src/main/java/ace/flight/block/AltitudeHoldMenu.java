/*
 * Carries the altitude hold's settings and readings to the client screen over data slots, which
 * hold ints. On the server a block entity is given and each slot's get() encodes its part from the
 * live fields; on the client the block entity is null, set() stores the received parts in
 * clientData, and the getters decode from there. DataSlotCodec splits and joins the values at
 * fixed base indices, so the slot order has to match on both sides.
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
 * Menu for the altitude hold. Ints take two data slots and doubles four; on the server every slot
 * reads the block entity live.
 */
public class AltitudeHoldMenu extends AbstractContainerMenu {
    /**
     * The server always encodes 1 here, while fresh clientData is zeros, so hasServerData turns
     * true only once the server's values have arrived.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_MODE = 10;
    private static final int DATA_HAS_SET_ALTITUDE = 12;
    private static final int DATA_HAS_DISPLAYED_ALTITUDE = 14;
    /**
     * Ints take two slots each from 0 to 15; doubles take four each from 16, and 16 + 7·4 gives
     * DATA_COUNT 44.
     */
    private static final int DATA_KP = 16;
    private static final int DATA_KD = 20;
    private static final int DATA_PRESET_ALTITUDE = 24;
    private static final int DATA_CAPTURE_DELAY = 28;
    private static final int DATA_PRESET_STEP = 32;
    private static final int DATA_DISPLAYED_ALTITUDE = 36;
    private static final int DATA_DISPLAYED_TARGET = 40;
    private static final int DATA_COUNT = 44;

    private final AltitudeHoldBlockEntity blockEntity;
    /**
     * Client copy of every received part, indexed like the slots.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public AltitudeHoldMenu(int containerId, Inventory playerInventory) {
        // Client-side constructor, which decodes from clientData.
        this(containerId, playerInventory, null);
    }

    public AltitudeHoldMenu(int containerId, Inventory playerInventory, AltitudeHoldBlockEntity blockEntity) {
        super(PlatformHooks.ALTITUDE_HOLD_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new AltitudeDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // The position itself travels through the data slots.
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public double getKp() {
        return doubleValue(DATA_KP);
    }

    public double getKd() {
        return doubleValue(DATA_KD);
    }

    public boolean getDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public int getMode() {
        return intValue(DATA_MODE);
    }

    public boolean hasSetAltitude() {
        return intValue(DATA_HAS_SET_ALTITUDE) != 0;
    }

    public double getPresetAltitude() {
        return doubleValue(DATA_PRESET_ALTITUDE);
    }

    public double getHoldCurrentCaptureDelaySeconds() {
        return doubleValue(DATA_CAPTURE_DELAY);
    }

    public double getPresetAltitudeStep() {
        return doubleValue(DATA_PRESET_STEP);
    }

    public double getDisplayedAltitude() {
        return doubleValue(DATA_DISPLAYED_ALTITUDE);
    }

    public boolean hasDisplayedAltitude() {
        return intValue(DATA_HAS_DISPLAYED_ALTITUDE) != 0;
    }

    /**
     * NaN while the hold has no target (idle, or hold-current before its capture).
     */
    public double getDisplayedTargetAltitude() {
        return doubleValue(DATA_DISPLAYED_TARGET);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Uses the synced position, which reads as 0, 0, 0 on the client before any data arrives.
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof AltitudeHoldBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        if (index < DATA_KP) {
            // Clearing the low bit finds the pair's base: index 11 gives base 10 and part 1.
            int base = index - (index & 1);
            BlockPos pos = blockEntity.getBlockPos();
            int raw = switch (base) {
                case DATA_READY -> 1;
                case DATA_X -> pos.getX();
                case DATA_Y -> pos.getY();
                case DATA_Z -> pos.getZ();
                case DATA_DEFAULT_ENABLED -> blockEntity.defaultEnabled ? 1 : 0;
                case DATA_MODE -> blockEntity.mode;
                case DATA_HAS_SET_ALTITUDE -> blockEntity.hasSetAltitude ? 1 : 0;
                case DATA_HAS_DISPLAYED_ALTITUDE -> blockEntity.hasDisplayedAltitude() ? 1 : 0;
                default -> 0;
            };
            return DataSlotCodec.encodeIntPart(raw, index - base);
        }
        // Doubles group in fours from DATA_KP: index 30 gives (30 − 16) / 4 · 4 = 12, so base 28
        // and part 2.
        int base = DATA_KP + (index - DATA_KP) / 4 * 4;
        double value = switch (base) {
            case DATA_KP -> blockEntity.kp;
            case DATA_KD -> blockEntity.kd;
            case DATA_PRESET_ALTITUDE -> blockEntity.presetAltitude;
            case DATA_CAPTURE_DELAY -> blockEntity.holdCurrentCaptureDelaySeconds;
            case DATA_PRESET_STEP -> blockEntity.presetAltitudeStep;
            case DATA_DISPLAYED_ALTITUDE -> blockEntity.getDisplayedAltitude();
            case DATA_DISPLAYED_TARGET -> blockEntity.getDisplayedTargetAltitude();
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(value, index - base);
    }

    private int intValue(int baseIndex) {
        // Both parts go through getDataValue, so the same decoding works on the server and on the
        // client.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private final class AltitudeDataSlot extends DataSlot {
        private final int index;

        AltitudeDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Stores a received part; on the server get() encodes from the block entity and does
            // not read clientData.
            clientData[index] = value;
        }
    }
}
