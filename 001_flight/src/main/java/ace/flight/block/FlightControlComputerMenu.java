/*
 * Carries a flight control computer's state from its server-side block entity to the client screen
 * through 356 integer data slots, with no item slots. Each slot is a ComputerDataSlot. On the
 * server its get() computes the value live from the block entity; on the client the synced value
 * is stored in clientData through set(). Every value spans consecutive slots, two for ints and
 * floats and four for doubles. DataSlotCodec splits each value into parts on the server, and the
 * private read helpers behind the public getters join them again. So the same getters work on both
 * sides: on the server they re-encode and decode live block entity data, and on the client they
 * decode the mirrored array.
 */
package ace.flight.block;

import ace.flight.physics.AllocationResult;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Each DATA_ constant is the first slot of one value, and the gap to the next constant is its
 * width: most values take two slots, while the sonic boom speed and volume take four. A new value
 * needs an unused range, and DATA_COUNT must grow past it, because the constructor registers
 * exactly DATA_COUNT slots.
 */
public class FlightControlComputerMenu extends AbstractContainerMenu {
    /**
     * Reads 1 on the server and stays at the client array's initial value until the first sync
     * arrives, which is what hasServerData tests.
     */
    static final int DATA_READY                   = 0;
    static final int DATA_X                       = 2;
    static final int DATA_Y                       = 4;
    static final int DATA_Z                       = 6;
    static final int DATA_MODE                    = 8;
    static final int DATA_DEBUG_TARGET            = 10;
    static final int DATA_ALL_TESTS_RAN           = 12;

    static final int DATA_ACT_FX                  = 14;
    static final int DATA_ACT_FY                  = 16;
    static final int DATA_ACT_FZ                  = 18;
    static final int DATA_ACT_TX                  = 20;
    static final int DATA_ACT_TY                  = 22;
    static final int DATA_ACT_TZ                  = 24;

    static final int DATA_AVG_FE                  = 26;
    static final int DATA_AVG_TE                  = 28;
    static final int DATA_DEBUG_RUN_VERSION       = 30;

    static final int DATA_WORK_FX                 = 32;
    static final int DATA_WORK_FY                 = 34;
    static final int DATA_WORK_FZ                 = 36;
    static final int DATA_WORK_TX                 = 38;
    static final int DATA_WORK_TY                 = 40;
    static final int DATA_WORK_TZ                 = 42;

    static final int DATA_CTRL_COUNT              = 44;
    static final int DATA_CTRL_ACTIVE_COUNT       = 46;
    /**
     * Controller blocks are 14 slots each, from 48 up to 272, so there are (272 - 48) / 14 = 16
     * controllers. Within a block, the first two slots hold the active flag and the next twelve
     * hold FX, FY, FZ, TX, TY, TZ at two slots each.
     */
    static final int CTRL_DATA_BASE               = 48;
    static final int CTRL_SLOTS_PER               = 14;
    /**
     * Equal to DATA_DEBUG_APPLY_FORCES, so the controller area ends exactly where the next value
     * begins; changing the controller count or CTRL_SLOTS_PER means moving both.
     */
    static final int CTRL_DATA_END                = 272;

    static final int DATA_DEBUG_APPLY_FORCES      = 272;
    static final int DATA_DEBUG_MAX_FORCE_ERR_IDX = 274;
    static final int DATA_DEBUG_MAX_TORQUE_ERR_IDX= 276;
    static final int DATA_DEBUG_SCALE             = 278;
    static final int DATA_THRUSTER_COUNT          = 280;
    static final int DATA_THRUSTER_ACTIVE_BITS    = 282;
    static final int DATA_WORK_DRY_RUN            = 284;
    static final int DATA_WORKING                 = 286;
    static final int DATA_MOUNT_COUNT             = 288;
    static final int DATA_MOUNTED_THRUSTER_COUNT  = 290;
    static final int DATA_MOUNTED_ACTIVE_COUNT    = 292;
    static final int DATA_WORK_ACT_FX             = 294;
    static final int DATA_WORK_ACT_FY             = 296;
    static final int DATA_WORK_ACT_FZ             = 298;
    static final int DATA_WORK_ACT_TX             = 300;
    static final int DATA_WORK_ACT_TY             = 302;
    static final int DATA_WORK_ACT_TZ             = 304;
    static final int DATA_SONIC_BOOM_ENABLED      = 306;
    /**
     * Speed covers 308 to 311 and volume 312 to 315. They are encoded as four parts, so they keep
     * full double precision instead of being narrowed to float.
     */
    static final int DATA_SONIC_BOOM_SPEED        = 308;
    static final int DATA_SONIC_BOOM_VOLUME       = 312;
    static final int DATA_CONSIDER_GRAVITY        = 316;
    static final int DATA_AFN_INSTALLED           = 318;
    // Controller config mirrored to the client UI.
    static final int DATA_ALLOCATION_PRIORITY     = 320;
    static final int DATA_AIRFRAME_MODE           = 322;
    // Fixed-wing estimate telemetry.
    static final int DATA_WING_STATUS             = 324;
    static final int DATA_WING_V1                 = 326;
    static final int DATA_WING_VR                 = 328;
    // Lift-center offset.
    static final int DATA_WING_OFFSET             = 330;
    // Fixed-wing climb angle and flight-height configuration.
    static final int DATA_WING_CLIMB              = 332;
    static final int DATA_WING_TAKEOFF_HEIGHT     = 334;
    static final int DATA_WING_APPROACH_HEIGHT    = 336;
    static final int DATA_WING_GLIDE              = 338;
    // Stopping-distance telemetry; the distance uses two slots for float bits.
    static final int DATA_WING_STOP_STATUS        = 340;
    static final int DATA_WING_STOP_DISTANCE      = 342;
    static final int DATA_WING_STABILIZATION      = 344;
    static final int DATA_SOLVER_ITERATIONS       = 346;
    static final int DATA_WING_TURN_STATUS        = 348;
    static final int DATA_WING_TURN_RADIUS        = 350;
    static final int DATA_WING_TURN_BANK          = 352;
    static final int DATA_WORKING_DEFAULT         = 354;

    /**
     * Sizes both clientData and the constructor's slot loop; it must cover the last range,
     * DATA_WORKING_DEFAULT plus 2 = 356.
     */
    static final int DATA_COUNT = 356;

    /**
     * Null on the client, where only synced slot values exist. Non-null on the server, where
     * getDataValue reads live fields and methods from it.
     */
    private final FlightControlComputerBlockEntity blockEntity;
    /**
     * Client-side mirror written by ComputerDataSlot.set; getDataValue only reads it when
     * blockEntity is null.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client-side constructor: with no block entity, every getter decodes from clientData.
     */
    public FlightControlComputerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public FlightControlComputerMenu(int containerId, Inventory playerInventory, FlightControlComputerBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.CONTROL_COMPUTER_MENU_TYPE);
    }

    /**
     * Registers one ComputerDataSlot per index in ascending order, so container data slot i always
     * carries data index i, which is what the ranges in getDataValue rely on.
     */
    FlightControlComputerMenu(int containerId, Inventory playerInventory, FlightControlComputerBlockEntity blockEntity, MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; ++i) this.addDataSlot(new ComputerDataSlot(i));
    }

    /**
     * False on the client until the first sync delivers the DATA_READY value of 1; the other
     * getters give meaningful numbers only after that.
     */
    public boolean hasServerData()      { return this.readInt(DATA_READY) != 0; }
    /**
     * The server answers from the block entity directly. The client rebuilds the position from the
     * three synced coordinates, so callers should check hasServerData first.
     */
    public BlockPos getBlockPos()       {
        if (this.blockEntity != null) return this.blockEntity.getBlockPos();
        return new BlockPos(this.readInt(DATA_X), this.readInt(DATA_Y), this.readInt(DATA_Z));
    }
    /**
     * The raw synced number goes through FccSolverIterations.normalize before it reaches the
     * caller.
     */
    public int getSolverIterations() {
        return FccSolverIterations.normalize(this.readInt(DATA_SOLVER_ITERATIONS));
    }
    public int getMode()                { return this.readInt(DATA_MODE); }
    public int getDebugTarget()         { return this.readInt(DATA_DEBUG_TARGET); }
    public boolean allTestsRan()        { return this.readInt(DATA_ALL_TESTS_RAN) != 0; }
    public int getDebugRunVersion()     { return this.readInt(DATA_DEBUG_RUN_VERSION); }
    public FlightControlComputerBlockEntity getServerBlockEntity() { return this.blockEntity; }

    /**
     * Returned as doubles, but these values travel as float parts, so they carry only float
     * precision.
     */
    public double getActualFX()  { return this.readFloat(DATA_ACT_FX); }
    public double getActualFY()  { return this.readFloat(DATA_ACT_FY); }
    public double getActualFZ()  { return this.readFloat(DATA_ACT_FZ); }
    public double getActualTX()  { return this.readFloat(DATA_ACT_TX); }
    public double getActualTY()  { return this.readFloat(DATA_ACT_TY); }
    public double getActualTZ()  { return this.readFloat(DATA_ACT_TZ); }
    public double getAvgForceError()  { return this.readFloat(DATA_AVG_FE); }
    public double getAvgTorqueError() { return this.readFloat(DATA_AVG_TE); }

    public double getWorkFX()    { return this.readFloat(DATA_WORK_FX); }
    public double getWorkFY()    { return this.readFloat(DATA_WORK_FY); }
    public double getWorkFZ()    { return this.readFloat(DATA_WORK_FZ); }
    public double getWorkTX()    { return this.readFloat(DATA_WORK_TX); }
    public double getWorkTY()    { return this.readFloat(DATA_WORK_TY); }
    public double getWorkTZ()    { return this.readFloat(DATA_WORK_TZ); }

    public double getWorkActualFX()  { return this.readFloat(DATA_WORK_ACT_FX); }
    public double getWorkActualFY()  { return this.readFloat(DATA_WORK_ACT_FY); }
    public double getWorkActualFZ()  { return this.readFloat(DATA_WORK_ACT_FZ); }
    public double getWorkActualTX()  { return this.readFloat(DATA_WORK_ACT_TX); }
    public double getWorkActualTY()  { return this.readFloat(DATA_WORK_ACT_TY); }
    public double getWorkActualTZ()  { return this.readFloat(DATA_WORK_ACT_TZ); }
    public boolean isSonicBoomEnabled() { return this.readInt(DATA_SONIC_BOOM_ENABLED) != 0; }
    /**
     * Unlike the float getters, these two decode four slots and keep full double precision.
     */
    public double getSonicBoomSpeedThreshold() { return this.readDouble(DATA_SONIC_BOOM_SPEED); }
    public double getSonicBoomVolumeMultiplier() { return this.readDouble(DATA_SONIC_BOOM_VOLUME); }
    public int getCtrlCount()       { return this.readInt(DATA_CTRL_COUNT); }
    public int getCtrlActiveCount() { return this.readInt(DATA_CTRL_ACTIVE_COUNT); }
    /**
     * i must lie in 0 to 15. ctrlBase(16) is 272, which is inside the DATA_DEBUG_APPLY_FORCES
     * range, and larger values run past DATA_COUNT, which on the client indexes clientData out of
     * bounds.
     */
    public boolean isCtrlActive(int i) {
        return this.readInt(ctrlBase(i)) != 0;
    }
    /**
     * Component numbers 0 to 5 select FX, FY, FZ, TX, TY, TZ inside controller i's block; the same
     * i range as isCtrlActive applies.
     */
    public double getCtrlFX(int i) { return this.readCtrlFloat(i, 0); }
    public double getCtrlFY(int i) { return this.readCtrlFloat(i, 1); }
    public double getCtrlFZ(int i) { return this.readCtrlFloat(i, 2); }
    public double getCtrlTX(int i) { return this.readCtrlFloat(i, 3); }
    public double getCtrlTY(int i) { return this.readCtrlFloat(i, 4); }
    public double getCtrlTZ(int i) { return this.readCtrlFloat(i, 5); }

    /**
     * The constructor adds no item slots, so shift-clicking has nothing to move and always yields
     * an empty stack.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    // ────────────────────── 診断情報 Getter ──────────────────────
    public boolean getDebugApplyForces()   { return this.readInt(DATA_DEBUG_APPLY_FORCES) != 0; }
    public int     getDebugMaxForceErrIdx()  { return this.readInt(DATA_DEBUG_MAX_FORCE_ERR_IDX); }
    public int     getDebugMaxTorqueErrIdx() { return this.readInt(DATA_DEBUG_MAX_TORQUE_ERR_IDX); }
    /**
     * On the server this slot carries the block entity's debugSumMaxThrust field.
     */
    public double  getDebugScale()           { return this.readFloat(DATA_DEBUG_SCALE); }
    /**
     * These counts come from the block entity's ForDisplay methods, which are called each time a
     * slot is read on the server.
     */
    public int     getThrusterCount()        { return this.readInt(DATA_THRUSTER_COUNT); }
    public int     getThrusterActiveBits()   { return this.readInt(DATA_THRUSTER_ACTIVE_BITS); }
    public int     getMountCount()           { return this.readInt(DATA_MOUNT_COUNT); }
    public int     getMountedThrusterCount() { return this.readInt(DATA_MOUNTED_THRUSTER_COUNT); }
    public int     getMountedActiveCount()   { return this.readInt(DATA_MOUNTED_ACTIVE_COUNT); }
    public boolean getWorkDryRun()         { return this.readInt(DATA_WORK_DRY_RUN) != 0; }
    public boolean isWorkingDefaultEnabled() { return this.readInt(DATA_WORKING_DEFAULT) != 0; }
    public boolean isWorking()             { return this.readInt(DATA_WORKING) != 0; }
    public boolean isConsideringGravity()  { return this.readInt(DATA_CONSIDER_GRAVITY) != 0; }
    public boolean isAfnInstalled()        { return this.readInt(DATA_AFN_INSTALLED) != 0; }
    /**
     * These are enum ordinals. The client must map them back with the same constant order, so
     * reordering those enums changes what the screen shows.
     */
    public int getAllocationPriorityId()   { return this.readInt(DATA_ALLOCATION_PRIORITY); }
    public int getAirframeModeId()         { return this.readInt(DATA_AIRFRAME_MODE); }
    public int getWingStatus()             { return this.readInt(DATA_WING_STATUS); }
    public double getWingV1()              { return this.readFloat(DATA_WING_V1); }
    public double getWingVR()              { return this.readFloat(DATA_WING_VR); }
    public int getWingTurnStatus()         { return this.readInt(DATA_WING_TURN_STATUS); }
    public double getWingTurnRadius()      { return this.readFloat(DATA_WING_TURN_RADIUS); }
    public double getWingTurnBankDegrees() { return this.readFloat(DATA_WING_TURN_BANK); }
    public double getWingOffset()          { return this.readFloat(DATA_WING_OFFSET); }
    public int getWingTakeoffHeight()      { return this.readInt(DATA_WING_TAKEOFF_HEIGHT); }
    public int getWingApproachHeight()     { return this.readInt(DATA_WING_APPROACH_HEIGHT); }
    public int getWingStopStatus()         { return this.readInt(DATA_WING_STOP_STATUS); }
    public double getWingStopDistance()    { return this.readFloat(DATA_WING_STOP_DISTANCE); }
    public int getWingStabilizationDistance() { return this.readInt(DATA_WING_STABILIZATION); }
    public int getWingGlideDegrees()       { return this.readInt(DATA_WING_GLIDE); }
    public int getWingClimbDegrees()       { return this.readInt(DATA_WING_CLIMB); }
    /**
     * On the client blockEntity is null, so the position comes from synced slots and only the
     * block entity type is checked. On the server the found entity must also be this menu's own
     * instance. The limit of 64.0 squared distance means within 8 blocks of the block's centre.
     */
    @Override public boolean stillValid(Player player) {
        BlockPos pos = this.getBlockPos();
        return player.level().getBlockEntity(pos) instanceof FlightControlComputerBlockEntity fcc
            && (this.blockEntity == null || fcc == this.blockEntity)
            && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }
    /**
     * Maps a slot index to the matching part of the value whose range contains it. The ranges are
     * disjoint, so the order of checks does not change the result. Example: index 5 falls in
     * DATA_Y (4 and 5), so intData returns part 5 - 4 = 1 of the block's Y coordinate.
     */
    private int getDataValue(int index) {
        if (this.blockEntity == null) return this.clientData[index];
        // Enum-valued state travels as its ordinal, encoded like any int.
        if (inSlots(index, DATA_WING_TURN_STATUS,   2)) return intData(index, DATA_WING_TURN_STATUS, this.blockEntity.getFixedWingTurnReference().status().ordinal());
        if (inSlots(index, DATA_WING_TURN_RADIUS,   2)) return floatData(index, DATA_WING_TURN_RADIUS, this.blockEntity.getFixedWingTurnReference().radius());
        if (inSlots(index, DATA_WING_TURN_BANK,     2)) return floatData(index, DATA_WING_TURN_BANK,  this.blockEntity.getFixedWingTurnReference().bankDegrees());
        if (inSlots(index, DATA_WING_STABILIZATION, 2)) return intData(index, DATA_WING_STABILIZATION, this.blockEntity.getFixedWingStabilizationDistance());
        if (inSlots(index, DATA_WING_STOP_STATUS,   2)) return intData(index, DATA_WING_STOP_STATUS, this.blockEntity.getFixedWingStoppingDistance().status().ordinal());
        if (inSlots(index, DATA_WING_STOP_DISTANCE, 2)) return floatData(index, DATA_WING_STOP_DISTANCE, this.blockEntity.getFixedWingStoppingDistance().distance());
        if (inSlots(index, DATA_WING_GLIDE,         2)) return intData(index, DATA_WING_GLIDE,  this.blockEntity.getFixedWingGlideDegrees());
        if (inSlots(index, DATA_WING_TAKEOFF_HEIGHT, 2)) return intData(index, DATA_WING_TAKEOFF_HEIGHT,
            this.blockEntity.getFixedWingFlightHeights().takeoff());
        if (inSlots(index, DATA_WING_APPROACH_HEIGHT, 2)) return intData(index, DATA_WING_APPROACH_HEIGHT,
            this.blockEntity.getFixedWingFlightHeights().approach());
        if (inSlots(index, DATA_WING_CLIMB,          2)) return intData(index, DATA_WING_CLIMB,      this.blockEntity.getFixedWingClimbDegrees());
        if (inSlots(index, DATA_WING_STATUS,         2)) return intData(index, DATA_WING_STATUS,     this.blockEntity.getFixedWingEstimate().status().ordinal());
        if (inSlots(index, DATA_WING_V1,             2)) return floatData(index, DATA_WING_V1,      this.blockEntity.getFixedWingEstimate().v1());
        if (inSlots(index, DATA_WING_VR,             2)) return floatData(index, DATA_WING_VR,      this.blockEntity.getFixedWingEstimate().vr());
        if (inSlots(index, DATA_WING_OFFSET,         2)) return floatData(index, DATA_WING_OFFSET,  this.blockEntity.getFixedWingEstimate().liftCenterOffset());
        if (inSlots(index, DATA_AIRFRAME_MODE,       2)) return intData(index, DATA_AIRFRAME_MODE,  this.blockEntity.getAirframeMode().ordinal());
        if (inSlots(index, DATA_SOLVER_ITERATIONS,   2)) return intData(index, DATA_SOLVER_ITERATIONS, this.blockEntity.getSolverIterations());
        if (inSlots(index, DATA_ALLOCATION_PRIORITY, 2)) return intData(index, DATA_ALLOCATION_PRIORITY, this.blockEntity.getAllocationPriority().ordinal());
        // The whole controller area, 48 to 271, goes to getControllerDataValue, which works out
        // the controller and the component from the index.
        if (index >= CTRL_DATA_BASE && index < CTRL_DATA_END) return this.getControllerDataValue(index);
        // Always 1 on the server, marking that the values come from a real block entity.
        if (inSlots(index, DATA_READY,       2)) return intData(index, DATA_READY, 1);
        if (inSlots(index, DATA_X,           2)) return intData(index, DATA_X, this.blockEntity.getBlockPos().getX());
        if (inSlots(index, DATA_Y,           2)) return intData(index, DATA_Y, this.blockEntity.getBlockPos().getY());
        if (inSlots(index, DATA_Z,           2)) return intData(index, DATA_Z, this.blockEntity.getBlockPos().getZ());
        if (inSlots(index, DATA_MODE,        2)) return intData(index, DATA_MODE, this.blockEntity.mode);
        if (inSlots(index, DATA_DEBUG_TARGET,2)) return intData(index, DATA_DEBUG_TARGET, this.blockEntity.debugTargetIndex);
        if (inSlots(index, DATA_ALL_TESTS_RAN,2)) return intData(index, DATA_ALL_TESTS_RAN, this.blockEntity.allTestsRan ? 1 : 0);
        // These block entity fields are longs holding double bits. storedDoubleData turns them
        // back into doubles before sending them as float parts.
        if (inSlots(index, DATA_ACT_FX,      2)) return storedDoubleData(index, DATA_ACT_FX, this.blockEntity.debugActualFX);
        if (inSlots(index, DATA_ACT_FY,      2)) return storedDoubleData(index, DATA_ACT_FY, this.blockEntity.debugActualFY);
        if (inSlots(index, DATA_ACT_FZ,      2)) return storedDoubleData(index, DATA_ACT_FZ, this.blockEntity.debugActualFZ);
        if (inSlots(index, DATA_ACT_TX,      2)) return storedDoubleData(index, DATA_ACT_TX, this.blockEntity.debugActualTX);
        if (inSlots(index, DATA_ACT_TY,      2)) return storedDoubleData(index, DATA_ACT_TY, this.blockEntity.debugActualTY);
        if (inSlots(index, DATA_ACT_TZ,      2)) return storedDoubleData(index, DATA_ACT_TZ, this.blockEntity.debugActualTZ);
        if (inSlots(index, DATA_AVG_FE,      2)) return storedDoubleData(index, DATA_AVG_FE, this.blockEntity.debugAvgForceError);
        if (inSlots(index, DATA_AVG_TE,      2)) return storedDoubleData(index, DATA_AVG_TE, this.blockEntity.debugAvgTorqueError);
        if (inSlots(index, DATA_DEBUG_RUN_VERSION, 2)) return intData(index, DATA_DEBUG_RUN_VERSION, this.blockEntity.debugRunVersion);

        // The work targets use the same long-bits storage and float transport as the actual values
        // above.
        if (inSlots(index, DATA_WORK_FX,     2)) return storedDoubleData(index, DATA_WORK_FX, this.blockEntity.workTargetFX);
        if (inSlots(index, DATA_WORK_FY,     2)) return storedDoubleData(index, DATA_WORK_FY, this.blockEntity.workTargetFY);
        if (inSlots(index, DATA_WORK_FZ,     2)) return storedDoubleData(index, DATA_WORK_FZ, this.blockEntity.workTargetFZ);
        if (inSlots(index, DATA_WORK_TX,     2)) return storedDoubleData(index, DATA_WORK_TX, this.blockEntity.workTargetTX);
        if (inSlots(index, DATA_WORK_TY,     2)) return storedDoubleData(index, DATA_WORK_TY, this.blockEntity.workTargetTY);
        if (inSlots(index, DATA_WORK_TZ,     2)) return storedDoubleData(index, DATA_WORK_TZ, this.blockEntity.workTargetTZ);

        if (inSlots(index, DATA_CTRL_COUNT,  2)) return intData(index, DATA_CTRL_COUNT, this.blockEntity.ctrlCount);
        if (inSlots(index, DATA_CTRL_ACTIVE_COUNT, 2)) return intData(index, DATA_CTRL_ACTIVE_COUNT, this.blockEntity.ctrlDisplayActiveCount);

        if (inSlots(index, DATA_DEBUG_APPLY_FORCES, 2)) return intData(index, DATA_DEBUG_APPLY_FORCES, this.blockEntity.debugApplyForces ? 1 : 0);
        if (inSlots(index, DATA_DEBUG_MAX_FORCE_ERR_IDX,  2)) return intData(index, DATA_DEBUG_MAX_FORCE_ERR_IDX, this.blockEntity.debugMaxForceErrIdx);
        if (inSlots(index, DATA_DEBUG_MAX_TORQUE_ERR_IDX, 2)) return intData(index, DATA_DEBUG_MAX_TORQUE_ERR_IDX, this.blockEntity.debugMaxTorqueErrIdx);
        // The slot named scale carries debugSumMaxThrust.
        if (inSlots(index, DATA_DEBUG_SCALE, 2)) return storedDoubleData(index, DATA_DEBUG_SCALE, this.blockEntity.debugSumMaxThrust);
        if (inSlots(index, DATA_THRUSTER_COUNT, 2)) return intData(index, DATA_THRUSTER_COUNT, this.blockEntity.getLinkedEngineCountForDisplay());
        if (inSlots(index, DATA_THRUSTER_ACTIVE_BITS, 2)) return intData(index, DATA_THRUSTER_ACTIVE_BITS, this.blockEntity.getThrusterActiveBitsForDisplay());
        if (inSlots(index, DATA_WORK_DRY_RUN, 2)) return intData(index, DATA_WORK_DRY_RUN, this.blockEntity.workDryRun ? 1 : 0);
        if (inSlots(index, DATA_WORKING_DEFAULT, 2)) return intData(index, DATA_WORKING_DEFAULT, this.blockEntity.isWorkingDefaultEnabled() ? 1 : 0);
        if (inSlots(index, DATA_WORKING,      2)) return intData(index, DATA_WORKING, this.blockEntity.working ? 1 : 0);
        if (inSlots(index, DATA_MOUNT_COUNT, 2)) return intData(index, DATA_MOUNT_COUNT, this.blockEntity.getLinkedMountCountForDisplay());
        if (inSlots(index, DATA_MOUNTED_THRUSTER_COUNT, 2)) return intData(index, DATA_MOUNTED_THRUSTER_COUNT, this.blockEntity.getMountedThrusterCountForDisplay());
        if (inSlots(index, DATA_MOUNTED_ACTIVE_COUNT, 2)) return intData(index, DATA_MOUNTED_ACTIVE_COUNT, this.blockEntity.getActiveMountedThrusterCountForDisplay());
        // Computed from the block entity's last allocation result rather than from stored fields;
        // getWorkActual supplies 0 whenever no usable value exists.
        if (inSlots(index, DATA_WORK_ACT_FX,  2)) return floatData(index, DATA_WORK_ACT_FX, this.getWorkActual(false, 0));
        if (inSlots(index, DATA_WORK_ACT_FY,  2)) return floatData(index, DATA_WORK_ACT_FY, this.getWorkActual(false, 1));
        if (inSlots(index, DATA_WORK_ACT_FZ,  2)) return floatData(index, DATA_WORK_ACT_FZ, this.getWorkActual(false, 2));
        if (inSlots(index, DATA_WORK_ACT_TX,  2)) return floatData(index, DATA_WORK_ACT_TX, this.getWorkActual(true, 0));
        if (inSlots(index, DATA_WORK_ACT_TY,  2)) return floatData(index, DATA_WORK_ACT_TY, this.getWorkActual(true, 1));
        if (inSlots(index, DATA_WORK_ACT_TZ,  2)) return floatData(index, DATA_WORK_ACT_TZ, this.getWorkActual(true, 2));
        if (inSlots(index, DATA_SONIC_BOOM_ENABLED, 2)) return intData(index, DATA_SONIC_BOOM_ENABLED, this.blockEntity.sonicBoomEnabled ? 1 : 0);
        // Four slots each, matching readDouble on the reading side.
        if (inSlots(index, DATA_SONIC_BOOM_SPEED, 4)) return doubleData(index, DATA_SONIC_BOOM_SPEED, this.blockEntity.sonicBoomSpeedThreshold);
        if (inSlots(index, DATA_SONIC_BOOM_VOLUME, 4)) return doubleData(index, DATA_SONIC_BOOM_VOLUME, this.blockEntity.sonicBoomVolumeMultiplier);
        if (inSlots(index, DATA_CONSIDER_GRAVITY, 2)) return intData(index, DATA_CONSIDER_GRAVITY, this.blockEntity.considerGravity ? 1 : 0);
        // Read from PlatformHooks rather than the block entity, so it reflects the server's
        // platform.
        if (inSlots(index, DATA_AFN_INSTALLED, 2)) return intData(index, DATA_AFN_INSTALLED,
            PlatformHooks.isAfnInstalled() ? 1 : 0);
        // Reached only by indices outside every range, such as negative ones.
        return 0;
    }

    /**
     * The block entity's controller data holds 7 longs per controller: an activity word (active
     * when non-zero) followed by six components stored as double bits. Example: index 75 gives
     * local 27, controller 1, offset 13, base 62, dataIndex 7. Offset 13 is component (13 - 2) / 2
     * = 5 (TZ), whose slots start at 62 + 2 + 10 = 74, so this slot sends part 1 of
     * getCtrlDataAt(7 + 1 + 5 = 13).
     */
    private int getControllerDataValue(int index) {
        int local = index - CTRL_DATA_BASE;
        int ctrl = local / CTRL_SLOTS_PER;
        int off = local % CTRL_SLOTS_PER;
        int base = ctrlBase(ctrl);
        int dataIndex = ctrl * 7;
        // Both flag slots encode the same 0 or 1 int; index minus base picks part 0 or 1.
        if (off < 2) return intData(index, base, this.blockEntity.getCtrlDataAt(dataIndex) != 0L ? 1 : 0);
        int comp = (off - 2) / 2;
        // Rounds the offset down to the first slot of its component pair, so index minus compIndex
        // is always 0 or 1.
        int compIndex = base + 2 + comp * 2;
        return storedDoubleData(index, compIndex, this.blockEntity.getCtrlDataAt(dataIndex + 1 + comp));
    }

    /**
     * Returns 0 when there is no result, the chosen array is null, the component is outside it, or
     * the value is NaN or infinite. So this path only ever sends finite numbers to the screen.
     */
    private double getWorkActual(boolean torque, int component) {
        AllocationResult result = this.blockEntity.getLastResult();
        if (result == null) return 0.0D;
        double[] values = torque ? result.actualTorque() : result.actualForce();
        if (values == null || component < 0 || component >= values.length) return 0.0D;
        double value = values[component];
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * Joins the two slots starting at baseIndex. On the server each getDataValue call queries the
     * block entity again, so the two halves are computed by separate calls.
     */
    private int readInt(int baseIndex) {
        return DataSlotCodec.decodeInt(
            this.getDataValue(baseIndex),
            this.getDataValue(baseIndex + 1)
        );
    }

    private double readFloat(int baseIndex) {
        return DataSlotCodec.decodeFloat(
            this.getDataValue(baseIndex),
            this.getDataValue(baseIndex + 1)
        );
    }

    /**
     * Joins four consecutive slots; use it only for the four-slot double ranges.
     */
    private double readDouble(int baseIndex) {
        return DataSlotCodec.decodeDouble(
            this.getDataValue(baseIndex),
            this.getDataValue(baseIndex + 1),
            this.getDataValue(baseIndex + 2),
            this.getDataValue(baseIndex + 3)
        );
    }

    /**
     * Skips the two flag slots, then two slots per component. Example: controller 2, component 4
     * (TY) starts at 48 + 28 + 2 + 8 = 86.
     */
    private double readCtrlFloat(int ctrl, int component) {
        int base = ctrlBase(ctrl) + 2 + component * 2;
        return this.readFloat(base);
    }

    /**
     * index - baseIndex is the part number, so each slot of a pair returns its own share of the
     * same encoded value.
     */
    static int intData(int index, int baseIndex, int value) {
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    /**
     * Narrows the double to float before encoding, so anything sent through here keeps only float
     * precision.
     */
    static int floatData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeFloatPart((float)value, index - baseIndex);
    }

    /**
     * The part number runs 0 to 3, matching the four slots readDouble joins.
     */
    static int doubleData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    /**
     * Takes raw double bits as a long, as the block entity stores them, and sends them as float
     * parts.
     */
    private static int storedDoubleData(int index, int baseIndex, long value) {
        return floatData(index, baseIndex, Double.longBitsToDouble(value));
    }

    /**
     * First slot of controller ctrl's 14-slot block. Example: controller 3 starts at 48 + 42 = 90.
     */
    private static int ctrlBase(int ctrl) {
        return CTRL_DATA_BASE + ctrl * CTRL_SLOTS_PER;
    }

    /**
     * Half-open range: baseIndex is included and baseIndex + slots is not.
     */
    private static boolean inSlots(int index, int baseIndex, int slots) {
        return index >= baseIndex && index < baseIndex + slots;
    }

    /**
     * Binds one data index to this menu. The container's change tracking calls get() to obtain the
     * value to send, and the client-side update calls set(), so clientData is the only client-side
     * store.
     */
    private final class ComputerDataSlot extends DataSlot {
        private final int index;

        private ComputerDataSlot(int index) {
            this.index = index;
        }

        @Override public int get() { return FlightControlComputerMenu.this.getDataValue(this.index); }
        /**
         * On the server this writes into clientData too, but getDataValue never reads that array
         * while blockEntity is set.
         */
        @Override public void set(int value) { FlightControlComputerMenu.this.clientData[this.index] = value; }
    }
}
