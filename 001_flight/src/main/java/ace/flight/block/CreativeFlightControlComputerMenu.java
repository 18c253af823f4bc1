/*
 * Mirrors a creative flight control computer's settings, fixed-wing limits, controller states and
 * last-step outputs from its block entity into a menu that a client screen can read. A static
 * table, filled in declaration order, gives each value a kind and the index of its first data
 * slot; every menu then registers one data slot per index. On the server each slot reads the live
 * block entity and encodes one part of its field's value, while on the client the received parts
 * land in a plain int array. Every getter goes through slotValue, which picks its source by
 * whether a block entity is present, so the same getters work on both sides.
 */
package ace.flight.block;

import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu for the creative flight control computer. Every setting of its built-in controllers, the
 * fixed-wing limits and the last step's outputs travel over data slots: ints (and flags) take two
 * slots, floats two and doubles four. Button 0 opens the built-in flight terminal's menu.
 */
public class CreativeFlightControlComputerMenu extends AbstractContainerMenu {
    /**
     * clickMenuButton compares the incoming button id against this value and refuses every other
     * id.
     */
    public static final int BUTTON_OPEN_FLIGHT_TERMINAL = 0;

    /**
     * Fixes how many consecutive data slots one value of each kind occupies; flags are stored as
     * INT fields holding 0 or 1.
     */
    private enum Kind {
        INT(2), FLOAT(2), DOUBLE(4);

        final int slots;

        Kind(int slots) {
            this.slots = slots;
        }
    }

    /**
     * The base is the index of the field's first data slot, not its position in FIELDS. The value
     * function returns a double for every kind, and slotValue narrows it back to int or float
     * before encoding.
     */
    private record Field(Kind kind, int base, ToDoubleFunction<CreativeFlightControlComputerBlockEntity> value) {
    }

    /**
     * Filled once by the static initialisers of the constants below, in their declaration order.
     * Client and server run the same initialisers, so both derive the same slot layout; moving a
     * constant shifts the base of every field after it.
     */
    private static final List<Field> FIELDS = new ArrayList<>();
    /**
     * Running slot counter: each new field takes the current value as its base, and once every
     * constant is built it equals the total slot count.
     */
    private static int nextBase;

    /**
     * Appends a field at the next free slot and returns its list index, which is what the
     * constants hold. Example: READY gets base 0, X 2, Y 4, Z 6, and the four flags after them
     * take 8 to 15, so SONIC_SPEED starts at 16, covers 16 to 19, and SONIC_VOLUME starts at 20.
     */
    private static int field(Kind kind, ToDoubleFunction<CreativeFlightControlComputerBlockEntity> value) {
        FIELDS.add(new Field(kind, nextBase, value));
        nextBase += kind.slots;
        return FIELDS.size() - 1;
    }

    /**
     * Turns a predicate into an INT field holding 1 for true and 0 for false.
     */
    private static int flag(Predicate<CreativeFlightControlComputerBlockEntity> value) {
        return field(Kind.INT, be -> value.test(be) ? 1 : 0);
    }

    /**
     * Always 1 on the server; on the client it reads from the zero-filled array until the slots
     * carrying it are received, which is how hasServerData tells whether a sync has happened.
     */
    private static final int READY = flag(be -> true);
    private static final int X = field(Kind.INT, be -> be.getBlockPos().getX());
    private static final int Y = field(Kind.INT, be -> be.getBlockPos().getY());
    private static final int Z = field(Kind.INT, be -> be.getBlockPos().getZ());
    /**
     * Reads a platform-wide check rather than any state of the block entity.
     */
    private static final int AFN_INSTALLED = flag(be -> PlatformHooks.isAfnInstalled());
    private static final int COMPUTER_DEFAULT = flag(CreativeFlightControlComputerBlockEntity::isComputerDefaultEnabled);
    private static final int GRAVITY = flag(be -> be.considerGravity);
    private static final int SONIC_ENABLED = flag(be -> be.sonicBoomEnabled);
    private static final int SONIC_SPEED = field(Kind.DOUBLE, be -> be.sonicBoomSpeedThreshold);
    private static final int SONIC_VOLUME = field(Kind.DOUBLE, be -> be.sonicBoomVolumeMultiplier);

    private static final int ATT_DEFAULT = flag(be -> be.attitude().defaultEnabled);
    /**
     * The mode is sent as the int its controlIndex returns, and getAttitudeMode hands that int
     * back unchanged.
     */
    private static final int ATT_MODE = field(Kind.INT, be -> be.attitude().mode.controlIndex());
    private static final int ATT_FORWARD = field(Kind.INT, be -> be.attitude().bodyForwardFacing.controlIndex());
    private static final int ATT_FORWARD_LOCKED = flag(be -> be.attitude().hasForwardIndicatorLink());
    private static final int ATT_KP = field(Kind.DOUBLE, be -> be.attitude().kp);
    private static final int ATT_KD = field(Kind.DOUBLE, be -> be.attitude().kd);

    private static final int ALT_DEFAULT = flag(be -> be.altitude().defaultEnabled);
    private static final int ALT_MODE = field(Kind.INT, be -> be.altitude().mode);
    private static final int ALT_HAS_SET = flag(be -> be.altitude().hasSetAltitude);
    private static final int ALT_KP = field(Kind.DOUBLE, be -> be.altitude().kp);
    private static final int ALT_KD = field(Kind.DOUBLE, be -> be.altitude().kd);
    private static final int ALT_PRESET = field(Kind.DOUBLE, be -> be.altitude().presetAltitude);

    private static final int VEL_DEFAULT = flag(be -> be.velocity().defaultEnabled);
    private static final int VEL_KP_X = field(Kind.DOUBLE, be -> be.velocity().kpX);
    private static final int VEL_KP_Y = field(Kind.DOUBLE, be -> be.velocity().kpY);
    private static final int VEL_KP_Z = field(Kind.DOUBLE, be -> be.velocity().kpZ);
    private static final int VEL_KD_X = field(Kind.DOUBLE, be -> be.velocity().kdX);
    private static final int VEL_KD_Y = field(Kind.DOUBLE, be -> be.velocity().kdY);
    private static final int VEL_KD_Z = field(Kind.DOUBLE, be -> be.velocity().kdZ);
    private static final int VEL_MAX_X_POS = field(Kind.DOUBLE, be -> be.velocity().maxVxPos);
    private static final int VEL_MAX_X_NEG = field(Kind.DOUBLE, be -> be.velocity().maxVxNeg);
    private static final int VEL_MAX_Y_POS = field(Kind.DOUBLE, be -> be.velocity().maxVyPos);
    private static final int VEL_MAX_Y_NEG = field(Kind.DOUBLE, be -> be.velocity().maxVyNeg);
    private static final int VEL_MAX_Z_POS = field(Kind.DOUBLE, be -> be.velocity().maxVzPos);
    private static final int VEL_MAX_Z_NEG = field(Kind.DOUBLE, be -> be.velocity().maxVzNeg);

    private static final int ANG_DEFAULT = flag(be -> be.angular().defaultEnabled);
    private static final int ANG_KP_X = field(Kind.DOUBLE, be -> be.angular().kpX);
    private static final int ANG_KP_Y = field(Kind.DOUBLE, be -> be.angular().kpY);
    private static final int ANG_KP_Z = field(Kind.DOUBLE, be -> be.angular().kpZ);
    private static final int ANG_KD_X = field(Kind.DOUBLE, be -> be.angular().kdX);
    private static final int ANG_KD_Y = field(Kind.DOUBLE, be -> be.angular().kdY);
    private static final int ANG_KD_Z = field(Kind.DOUBLE, be -> be.angular().kdZ);
    private static final int ANG_MAX_X_POS = field(Kind.DOUBLE, be -> be.angular().maxWxPos);
    private static final int ANG_MAX_X_NEG = field(Kind.DOUBLE, be -> be.angular().maxWxNeg);
    private static final int ANG_MAX_Y_POS = field(Kind.DOUBLE, be -> be.angular().maxWyPos);
    private static final int ANG_MAX_Y_NEG = field(Kind.DOUBLE, be -> be.angular().maxWyNeg);
    private static final int ANG_MAX_Z_POS = field(Kind.DOUBLE, be -> be.angular().maxWzPos);
    private static final int ANG_MAX_Z_NEG = field(Kind.DOUBLE, be -> be.angular().maxWzNeg);

    private static final int WING_ENABLED = flag(be -> be.fixedWing.enabled());
    private static final int WING_MIN_SPEED = field(Kind.DOUBLE, be -> be.fixedWing.minimumSpeed());
    private static final int WING_ROTATION_SPEED = field(Kind.DOUBLE, be -> be.fixedWing.rotationSpeed());
    private static final int WING_CLIMB = field(Kind.INT, be -> be.fixedWing.climbDegrees());
    private static final int WING_TAKEOFF = field(Kind.INT, be -> be.fixedWing.takeoffHeight());
    private static final int WING_APPROACH = field(Kind.INT, be -> be.fixedWing.approachHeight());
    private static final int WING_GLIDE = field(Kind.INT, be -> be.fixedWing.glideDegrees());
    private static final int WING_STABILIZATION = field(Kind.INT, be -> be.fixedWing.stabilizationDistance());
    private static final int WING_SIMULATE_LIFT = flag(be -> be.fixedWing.simulateLift());
    private static final int WING_TURN_RADIUS = field(Kind.DOUBLE, be -> be.fixedWing.minimumTurnRadius());

    /**
     * Each active flag needs both the computer-level default and the controller's own
     * isContributing, so a contributing controller still reads as inactive while the computer
     * default is off.
     */
    private static final int ATT_ACTIVE = flag(be -> be.isComputerDefaultEnabled() && be.attitude().isContributing());
    private static final int ALT_ACTIVE = flag(be -> be.isComputerDefaultEnabled() && be.altitude().isContributing());
    private static final int VEL_ACTIVE = flag(be -> be.isComputerDefaultEnabled() && be.velocity().isContributing());
    private static final int ANG_ACTIVE = flag(be -> be.isComputerDefaultEnabled() && be.angular().isContributing());
    private static final int TERMINAL_ACTIVE = flag(CreativeFlightControlComputerBlockEntity::isTerminalActive);
    /**
     * The per-step outputs travel as FLOAT fields, so they are cast to float before encoding and
     * any finer precision is lost on the way to the client.
     */
    private static final int ATT_TORQUE_X = field(Kind.FLOAT, be -> be.attitudeTorque[0]);
    private static final int ATT_TORQUE_Y = field(Kind.FLOAT, be -> be.attitudeTorque[1]);
    private static final int ATT_TORQUE_Z = field(Kind.FLOAT, be -> be.attitudeTorque[2]);
    private static final int ALT_FORCE_X = field(Kind.FLOAT, be -> be.altitudeForce[0]);
    private static final int ALT_FORCE_Y = field(Kind.FLOAT, be -> be.altitudeForce[1]);
    private static final int ALT_FORCE_Z = field(Kind.FLOAT, be -> be.altitudeForce[2]);
    private static final int VEL_FORCE_X = field(Kind.FLOAT, be -> be.velocityForce[0]);
    private static final int VEL_FORCE_Y = field(Kind.FLOAT, be -> be.velocityForce[1]);
    private static final int VEL_FORCE_Z = field(Kind.FLOAT, be -> be.velocityForce[2]);
    private static final int ANG_TORQUE_X = field(Kind.FLOAT, be -> be.angularTorque[0]);
    private static final int ANG_TORQUE_Y = field(Kind.FLOAT, be -> be.angularTorque[1]);
    private static final int ANG_TORQUE_Z = field(Kind.FLOAT, be -> be.angularTorque[2]);
    private static final int LAST_FORCE_X = field(Kind.FLOAT, be -> be.lastForce[0]);
    private static final int LAST_FORCE_Y = field(Kind.FLOAT, be -> be.lastForce[1]);
    private static final int LAST_FORCE_Z = field(Kind.FLOAT, be -> be.lastForce[2]);
    private static final int LAST_TORQUE_X = field(Kind.FLOAT, be -> be.lastTorque[0]);
    private static final int LAST_TORQUE_Y = field(Kind.FLOAT, be -> be.lastTorque[1]);
    private static final int LAST_TORQUE_Z = field(Kind.FLOAT, be -> be.lastTorque[2]);

    /**
     * Declared after every field so the count includes them all.
     */
    private static final int DATA_COUNT = nextBase;

    /**
     * Null when the menu was built by the two-argument constructor; then every value is read from
     * clientData instead.
     */
    @Nullable
    private final CreativeFlightControlComputerBlockEntity blockEntity;
    /**
     * Written only through the data slots' set and read only when no block entity is present; it
     * starts at all zeros.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Builds a menu without a block entity, so its getters can only report values received through
     * the data slots.
     */
    public CreativeFlightControlComputerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public CreativeFlightControlComputerMenu(int containerId, Inventory playerInventory,
                                             @Nullable CreativeFlightControlComputerBlockEntity blockEntity) {
        super(PlatformHooks.CREATIVE_CONTROL_COMPUTER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // Slots are added in index order, so the menu's data slot i is exactly layout slot i,
        // matching the bases assigned in field.
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new CreativeDataSlot(i));
        }
    }

    @Nullable
    public CreativeFlightControlComputerBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /**
     * With a block entity the position comes straight from it; otherwise it is rebuilt from the
     * synced X, Y and Z fields.
     */
    public BlockPos getBlockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        return new BlockPos(intValue(X), intValue(Y), intValue(Z));
    }

    public boolean hasServerData() { return flagValue(READY); }
    public boolean isAfnInstalled() { return flagValue(AFN_INSTALLED); }
    public boolean isComputerDefaultEnabled() { return flagValue(COMPUTER_DEFAULT); }
    public boolean isConsideringGravity() { return flagValue(GRAVITY); }
    public boolean isSonicBoomEnabled() { return flagValue(SONIC_ENABLED); }
    public double getSonicBoomSpeedThreshold() { return value(SONIC_SPEED); }
    public double getSonicBoomVolumeMultiplier() { return value(SONIC_VOLUME); }

    public boolean isAttitudeDefaultEnabled() { return flagValue(ATT_DEFAULT); }
    public int getAttitudeMode() { return intValue(ATT_MODE); }
    public int getAttitudeForward() { return intValue(ATT_FORWARD); }
    public boolean isForwardDirectionLocked() { return flagValue(ATT_FORWARD_LOCKED); }
    public double getAttitudeKp() { return value(ATT_KP); }
    public double getAttitudeKd() { return value(ATT_KD); }

    public boolean isAltitudeDefaultEnabled() { return flagValue(ALT_DEFAULT); }
    public int getAltitudeMode() { return intValue(ALT_MODE); }
    public boolean hasAltitudeSetAltitude() { return flagValue(ALT_HAS_SET); }
    public double getAltitudeKp() { return value(ALT_KP); }
    public double getAltitudeKd() { return value(ALT_KD); }
    public double getAltitudePreset() { return value(ALT_PRESET); }

    public boolean isVelocityDefaultEnabled() { return flagValue(VEL_DEFAULT); }
    public double getVelocityKpX() { return value(VEL_KP_X); }
    public double getVelocityKpY() { return value(VEL_KP_Y); }
    public double getVelocityKpZ() { return value(VEL_KP_Z); }
    public double getVelocityKdX() { return value(VEL_KD_X); }
    public double getVelocityKdY() { return value(VEL_KD_Y); }
    public double getVelocityKdZ() { return value(VEL_KD_Z); }
    public double getVelocityMaxXPos() { return value(VEL_MAX_X_POS); }
    public double getVelocityMaxXNeg() { return value(VEL_MAX_X_NEG); }
    public double getVelocityMaxYPos() { return value(VEL_MAX_Y_POS); }
    public double getVelocityMaxYNeg() { return value(VEL_MAX_Y_NEG); }
    public double getVelocityMaxZPos() { return value(VEL_MAX_Z_POS); }
    public double getVelocityMaxZNeg() { return value(VEL_MAX_Z_NEG); }

    public boolean isAngularDefaultEnabled() { return flagValue(ANG_DEFAULT); }
    public double getAngularKpX() { return value(ANG_KP_X); }
    public double getAngularKpY() { return value(ANG_KP_Y); }
    public double getAngularKpZ() { return value(ANG_KP_Z); }
    public double getAngularKdX() { return value(ANG_KD_X); }
    public double getAngularKdY() { return value(ANG_KD_Y); }
    public double getAngularKdZ() { return value(ANG_KD_Z); }
    public double getAngularMaxXPos() { return value(ANG_MAX_X_POS); }
    public double getAngularMaxXNeg() { return value(ANG_MAX_X_NEG); }
    public double getAngularMaxYPos() { return value(ANG_MAX_Y_POS); }
    public double getAngularMaxYNeg() { return value(ANG_MAX_Y_NEG); }
    public double getAngularMaxZPos() { return value(ANG_MAX_Z_POS); }
    public double getAngularMaxZNeg() { return value(ANG_MAX_Z_NEG); }

    /**
     * Rebuilt from its synced parts; before the first sync (or for any invalid combination) it is
     * the default.
     */
    public CreativeFixedWingConfig getFixedWingConfig() {
        // Checking READY first keeps a still-empty array from being turned into a configuration at
        // all.
        if (!hasServerData()) return CreativeFixedWingConfig.DEFAULT;
        // The constructor rejects invalid combinations with IllegalArgumentException; catching it
        // keeps a getter from throwing even when the parts it reads form an invalid set.
        try {
            return new CreativeFixedWingConfig(flagValue(WING_ENABLED), value(WING_MIN_SPEED), value(WING_ROTATION_SPEED),
                    intValue(WING_CLIMB), intValue(WING_TAKEOFF), intValue(WING_APPROACH), intValue(WING_GLIDE),
                    intValue(WING_STABILIZATION), flagValue(WING_SIMULATE_LIFT), value(WING_TURN_RADIUS));
        } catch (IllegalArgumentException invalid) {
            return CreativeFixedWingConfig.DEFAULT;
        }
    }

    public boolean isAttitudeActive() { return flagValue(ATT_ACTIVE); }
    public boolean isAltitudeActive() { return flagValue(ALT_ACTIVE); }
    public boolean isVelocityActive() { return flagValue(VEL_ACTIVE); }
    public boolean isAngularActive() { return flagValue(ANG_ACTIVE); }
    public boolean isFlightTerminalActive() { return flagValue(TERMINAL_ACTIVE); }
    public double getAttitudeTorqueX() { return value(ATT_TORQUE_X); }
    public double getAttitudeTorqueY() { return value(ATT_TORQUE_Y); }
    public double getAttitudeTorqueZ() { return value(ATT_TORQUE_Z); }
    public double getAltitudeForceX() { return value(ALT_FORCE_X); }
    public double getAltitudeForceY() { return value(ALT_FORCE_Y); }
    public double getAltitudeForceZ() { return value(ALT_FORCE_Z); }
    public double getVelocityForceX() { return value(VEL_FORCE_X); }
    public double getVelocityForceY() { return value(VEL_FORCE_Y); }
    public double getVelocityForceZ() { return value(VEL_FORCE_Z); }
    public double getAngularTorqueX() { return value(ANG_TORQUE_X); }
    public double getAngularTorqueY() { return value(ANG_TORQUE_Y); }
    public double getAngularTorqueZ() { return value(ANG_TORQUE_Z); }
    public double getLastForceX() { return value(LAST_FORCE_X); }
    public double getLastForceY() { return value(LAST_FORCE_Y); }
    public double getLastForceZ() { return value(LAST_FORCE_Z); }
    public double getLastTorqueX() { return value(LAST_TORQUE_X); }
    public double getLastTorqueY() { return value(LAST_TORQUE_Y); }
    public double getLastTorqueZ() { return value(LAST_TORQUE_Z); }

    /**
     * Button 0 opens the built-in flight terminal's own menu.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Any other id, a client-side copy without a block entity or a non-server player all
        // return false without doing anything.
        if (id != BUTTON_OPEN_FLIGHT_TERMINAL || blockEntity == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        MouseFlightControllerBlockEntity terminal = blockEntity.getFlightTerminal();
        // A computer without a flight terminal leaves the click unhandled.
        if (terminal == null) return false;
        // Opening the terminal's menu takes the place of this one for the player.
        serverPlayer.openMenu(terminal);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so there is never anything to move and the empty stack ends
        // any shift-click.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client this uses the synced position, since there is no block entity to ask.
        BlockPos pos = getBlockPos();
        // On the server the block there must be this very block entity, so replacing the block
        // invalidates the menu; the player must also stay within 8 blocks of the block's centre,
        // since 64 is 8 squared.
        return player.level().getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity computer
                && (blockEntity == null || computer == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * On the server each call reads the field fresh from the block entity, with no caching. It
     * scans FIELDS for the one whose slot range holds the index and encodes only the requested
     * part. Example: slot 18 falls in SONIC_SPEED, base 16, so part 2, the third of its four
     * double parts, is returned. An index outside every range gives 0.
     */
    private int slotValue(int slot) {
        if (blockEntity == null) return clientData[slot];
        for (Field field : FIELDS) {
            if (slot < field.base() || slot >= field.base() + field.kind().slots) continue;
            double value = field.value().applyAsDouble(blockEntity);
            int part = slot - field.base();
            return switch (field.kind()) {
                // The cast is exact here because INT fields are filled only from ints and 0 or 1
                // flags, which a double holds without loss.
                case INT -> DataSlotCodec.encodeIntPart((int) value, part);
                case FLOAT -> DataSlotCodec.encodeFloatPart((float) value, part);
                case DOUBLE -> DataSlotCodec.encodeDoublePart(value, part);
            };
        }
        return 0;
    }

    /**
     * Joins the field's first two slots. On the server this re-encodes and decodes the live value,
     * so server-side getters return the same value the client decodes.
     */
    private int intValue(int field) {
        int base = FIELDS.get(field).base();
        return DataSlotCodec.decodeInt(slotValue(base), slotValue(base + 1));
    }

    /**
     * Any non-zero int counts as true, though flags only ever encode 0 or 1.
     */
    private boolean flagValue(int field) {
        return intValue(field) != 0;
    }

    /**
     * INT fields reuse intValue, FLOAT fields join two slots and DOUBLE fields four, in slot order
     * from the base. FLOAT and INT results are widened to double, so the getters above all share
     * one path.
     */
    private double value(int field) {
        Field spec = FIELDS.get(field);
        int base = spec.base();
        return switch (spec.kind()) {
            case INT -> intValue(field);
            case FLOAT -> DataSlotCodec.decodeFloat(slotValue(base), slotValue(base + 1));
            case DOUBLE -> DataSlotCodec.decodeDouble(slotValue(base), slotValue(base + 1),
                    slotValue(base + 2), slotValue(base + 3));
        };
    }

    /**
     * One slot of the layout. On the server the menu polls get to detect changes to send; on the
     * client each received value comes in through set and is stored for later decoding.
     */
    private final class CreativeDataSlot extends DataSlot {
        private final int index;

        CreativeDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            // Delegates to the outer menu, so a server slot always reflects the block entity's
            // current state, and a client slot returns what set last stored.
            return slotValue(index);
        }

        @Override
        public void set(int value) {
            // Only stores the raw part; nothing is decoded until a getter asks for it.
            clientData[index] = value;
        }
    }
}
