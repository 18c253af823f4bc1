// Stand-in for AE2's ManagedGridNode: a block entity's grid node: flags, idle draw, services, the sides it connects
// on, and, once created in a level, its grid (shared with the nodes it connects to).
package appeng.me;

import appeng.api.AECapabilities;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagedGridNode<T> implements IManagedGridNode, IGridNode {
    private final T owner;
    private final IGridNodeListener<? super T> listener;
    private final Set<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private Set<Direction> exposedOnSides = EnumSet.allOf(Direction.class);
    private double idlePowerUsage;
    private Level level;
    private BlockPos pos;
    Grid grid;

    public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void setFlags(GridFlags... flags) {
        this.flags.clear();
        this.flags.addAll(List.of(flags));
    }

    @Override
    public void setIdlePowerUsage(double usagePerTick) {
        // Only stored here; nothing draws it from the grid, unlike AE2, whose energy service
        // charges each node's idle draw.
        idlePowerUsage = usagePerTick;
    }

    @Override
    public double getIdlePowerUsage() {
        return idlePowerUsage;
    }

    @Override
    public <S> void addService(Class<S> serviceClass, S service) {
        services.put(serviceClass, service);
    }

    public <S> S getService(Class<S> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    @Override
    public boolean isPowered() {
        return grid != null && grid.isPowered();
    }

    @Override
    public Grid getGrid() {
        return grid;
    }

    /** Whether the node is in a level and reachable from that side. */
    public boolean isExposedOn(Direction side) {
        return grid != null && exposedOnSides.contains(side);
    }

    /** Sets the sides the node connects on; a node in a level reconnects. */
    public void setExposedOnSides(Set<Direction> sides) {
        exposedOnSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
        if (grid != null) {
            Level l = level;
            BlockPos p = pos;
            destroy();
            create(l, p);
        }
    }

    /** Puts the node in the level at pos: it joins the grids of the nodes next to it that face it on exposed sides. */
    public void create(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
        new Grid(this);
        for (Direction side : exposedOnSides) {
            IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos.relative(side), side.getOpposite());
            if (host != null && host.getGridNode(side.getOpposite()) instanceof ManagedGridNode<?> other && other.grid != null) {
                Grid.join(grid, other.grid);
            }
        }
    }

    /** Takes the node out of the level and its grid. */
    public void destroy() {
        if (grid != null) {
            grid.remove(this);
            grid = null;
        }
    }

    void stateChanged(IGridNodeListener.State state) {
        listener.onStateChanged(owner, this, state);
    }
}
