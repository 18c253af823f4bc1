// Stand-in for AE2's AENetworkedPoweredBlockEntity: a block entity with a main grid node (created when it is placed,
// connecting on the sides its orientation allows), an internal AE buffer, and the sides that take power.
package appeng.blockentity.grid;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.orientation.BlockOrientation;
import appeng.block.AEBaseEntityBlock;
import appeng.me.ManagedGridNode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.EnumSet;
import java.util.Set;

public abstract class AENetworkedPoweredBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final ManagedGridNode<AENetworkedPoweredBlockEntity> mainNode =
            new ManagedGridNode<>(this, (owner, node, state) -> owner.onMainNodeStateChanged(state));
    private Set<Direction> powerSides = EnumSet.allOf(Direction.class);
    private double internalMaxPower;
    private double internalCurrentPower;

    public AENetworkedPoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract InternalInventory getInternalInventory();

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getGridNode(Direction dir) {
        // The managed node itself is returned as the IGridNode here, whereas in AE2 the managed
        // node wraps a separate grid node reached through getNode().
        return mainNode.isExposedOn(dir) ? mainNode : null;
    }

    /** The sides the main node connects on; all by default. */
    public Set<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return EnumSet.allOf(Direction.class);
    }

    public BlockOrientation getOrientation() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof AEBaseEntityBlock<?> block
                ? block.getOrientationStrategy().getOrientation(state) : BlockOrientation.get(Direction.NORTH);
    }

    protected void onOrientationChanged(BlockOrientation orientation) {
        mainNode.setExposedOnSides(getGridConnectableSides(orientation));
    }

    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
    }

    public Set<Direction> getPowerSides() {
        return powerSides;
    }

    protected void setPowerSides(Set<Direction> sides) {
        powerSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
    }

    protected void setInternalMaxPower(double maxPower) {
        internalMaxPower = maxPower;
        internalCurrentPower = Math.min(internalCurrentPower, maxPower);
    }

    /** Stores up to amt AE in the buffer; returns what did not fit. */
    public double injectAEPower(double amt, Actionable mode) {
        double stored = Math.min(Math.max(0, amt), internalMaxPower - internalCurrentPower);
        if (mode == Actionable.MODULATE) {
            internalCurrentPower += stored;
            setChanged();
        }
        return amt - stored;
    }

    /** Takes up to amt AE from the buffer; returns what was taken. */
    public double extractAEPower(double amt, Actionable mode) {
        double taken = Math.min(Math.max(0, amt), internalCurrentPower);
        if (mode == Actionable.MODULATE) {
            internalCurrentPower -= taken;
            setChanged();
        }
        return taken;
    }

    public double getAECurrentPower() {
        return internalCurrentPower;
    }

    public boolean isClientSide() {
        return level != null && level.isClientSide();
    }

    /** Brings the block state up to date with this block entity and sends it to the clients. */
    public void markForUpdate() {
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState old = getBlockState();
        if (old.getBlock() instanceof AEBaseEntityBlock<?> block) {
            BlockState updated = block.getBlockStateFor(old, this);
            if (updated != old) {
                level.setBlockAndUpdate(worldPosition, updated);
            }
        }
        level.sendBlockUpdated(worldPosition, old, getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // This stub creates the node at once on load, whereas AE2 waits for the block entity's
        // first tick before it creates the main node.
        if (level != null && !level.isClientSide()) {
            mainNode.setExposedOnSides(getGridConnectableSides(getOrientation()));
            mainNode.create(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }

    @Override
    public void setBlockState(BlockState state) {
        BlockOrientation before = getOrientation();
        super.setBlockState(state);
        if (getOrientation() != before) {
            onOrientationChanged(getOrientation());
        }
    }
}
