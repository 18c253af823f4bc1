/*
 * Holds the attitude display's hologram settings, which are normalized on every entry. setConfig
 * and read both pass heights and scale through one rounding-and-clamping rule before storing them,
 * then setConfig saves and syncs to clients. AttitudeDisplayMenu is created from here to expose
 * the values to a screen.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Attitude display: the settings of the attitude hologram shown above the block (its height above
 * the block and scale in blocks, the ground plane's height offset, and whether the ground plane
 * and the axes are drawn). The block entity keeps and syncs them; a renderer reads them.
 */
public class AttitudeDisplayBlockEntity extends SmartBlockEntity implements MenuProvider {
    /**
     * The bounds are public so other code can use the same ranges that normalize enforces.
     */
    public static final double MIN_HEIGHT = 0.5;
    public static final double MAX_HEIGHT = 3.0;
    public static final double DEFAULT_HEIGHT = 1.25;
    public static final double MIN_SCALE = 0.25;
    public static final double MAX_SCALE = 4.0;
    public static final double DEFAULT_SCALE = 1.0;
    public static final double MIN_GROUND_PLANE_HEIGHT = -1.0;
    public static final double MAX_GROUND_PLANE_HEIGHT = 1.0;

    private double displayHeight = DEFAULT_HEIGHT;
    private double displayScale = DEFAULT_SCALE;
    /**
     * The ground plane height starts at 0, inside its −1..1 range.
     */
    private double groundPlaneHeight;
    private boolean showGroundPlane = true;
    private boolean showAxes = true;

    public AttitudeDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE, pos, state);
    }

    /**
     * Clamped to 0.5..3 and rounded to hundredths; a non-finite value gives 1.25.
     */
    public static double normalizeDisplayHeight(double height) {
        return normalize(height, MIN_HEIGHT, MAX_HEIGHT, DEFAULT_HEIGHT);
    }

    /**
     * Clamped to 0.25..4 and rounded to hundredths; a non-finite value gives 1.
     */
    public static double normalizeDisplayScale(double scale) {
        return normalize(scale, MIN_SCALE, MAX_SCALE, DEFAULT_SCALE);
    }

    /**
     * Clamped to -1..1 and rounded to hundredths; a non-finite value gives 0.
     */
    public static double normalizeGroundPlaneHeight(double height) {
        return normalize(height, MIN_GROUND_PLANE_HEIGHT, MAX_GROUND_PLANE_HEIGHT, 0.0);
    }

    /**
     * A non-finite value returns the fallback before any arithmetic. Rounding runs before
     * clamping, so a result is always within the bounds. For example, a height of 3.456 rounds to
     * 3.46 and then clamps to 3.0, and a scale of 0.1 clamps to 0.25.
     */
    private static double normalize(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        double rounded = Math.round(value * 100.0) / 100.0;
        return Math.max(min, Math.min(max, rounded));
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * The two flags are stored as given; only the three numbers are normalized.
     */
    public void setConfig(double height, double scale, double groundPlaneHeight, boolean showGroundPlane, boolean showAxes) {
        this.displayHeight = normalizeDisplayHeight(height);
        this.displayScale = normalizeDisplayScale(scale);
        this.groundPlaneHeight = normalizeGroundPlaneHeight(groundPlaneHeight);
        this.showGroundPlane = showGroundPlane;
        this.showAxes = showAxes;
        setChanged();
        sendData();
    }

    public double getDisplayHeight() {
        return displayHeight;
    }

    public double getDisplayScale() {
        return displayScale;
    }

    public double getGroundPlaneHeight() {
        return groundPlaneHeight;
    }

    public boolean isShowGroundPlane() {
        return showGroundPlane;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.attitude_display");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AttitudeDisplayMenu(containerId, inventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("displayHeight", displayHeight);
        tag.putDouble("displayScale", displayScale);
        tag.putDouble("groundPlaneHeight", groundPlaneHeight);
        tag.putBoolean("showGroundPlane", showGroundPlane);
        tag.putBoolean("showAxes", showAxes);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key gives the default. A stored value is normalized again, so an out-of-range
        // save cannot reach the renderer.
        displayHeight = tag.contains("displayHeight") ? normalizeDisplayHeight(tag.getDouble("displayHeight")) : DEFAULT_HEIGHT;
        displayScale = tag.contains("displayScale") ? normalizeDisplayScale(tag.getDouble("displayScale")) : DEFAULT_SCALE;
        // Without a contains check, a missing key reads as 0.0, which normalizes to 0.
        groundPlaneHeight = normalizeGroundPlaneHeight(tag.getDouble("groundPlaneHeight"));
        // A missing flag reads as true, matching the field defaults.
        showGroundPlane = !tag.contains("showGroundPlane") || tag.getBoolean("showGroundPlane");
        showAxes = !tag.contains("showAxes") || tag.getBoolean("showAxes");
    }
}
