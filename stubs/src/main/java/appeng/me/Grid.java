// Stand-in for AE2's Grid: connected grid nodes; powered or not, ticked each server tick by its tick manager.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.me.service.TickManagerService;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Grid implements IGrid {
    /** The grids with nodes in a level; AE2 ticks them after each server tick. */
    private static final Set<Grid> GRIDS = new LinkedHashSet<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            for (Grid grid : new ArrayList<>(GRIDS)) {
                grid.tickManager.tick();
            }
        });
    }

    private final Set<ManagedGridNode<?>> nodes = new LinkedHashSet<>();
    private final TickManagerService tickManager = new TickManagerService();
    private boolean powered;

    Grid(ManagedGridNode<?> first) {
        GRIDS.add(this);
        add(first);
    }

    @Override
    public boolean isPowered() {
        return powered;
    }

    @Override
    public void setPowered(boolean powered) {
        if (this.powered != powered) {
            this.powered = powered;
            for (ManagedGridNode<?> node : List.copyOf(nodes)) {
                node.stateChanged(IGridNodeListener.State.POWER);
            }
        }
    }

    @Override
    public double getIdlePowerUsage() {
        double total = 0;
        for (ManagedGridNode<?> node : nodes) {
            total += node.getIdlePowerUsage();
        }
        return total;
    }

    @Override
    public Set<ManagedGridNode<?>> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    private void add(ManagedGridNode<?> node) {
        nodes.add(node);
        node.grid = this;
        tickManager.addNode(node);
    }

    void remove(ManagedGridNode<?> node) {
        nodes.remove(node);
        tickManager.removeNode(node);
        if (nodes.isEmpty()) {
            GRIDS.remove(this);
        }
    }

    /** Joins two grids that a new connection links: the smaller one's nodes move over; the joined grid is powered
     *  if either was, and each node whose power changed hears of it. */
    static Grid join(Grid a, Grid b) {
        if (a == b) {
            return a;
        }
        Grid big = a.nodes.size() >= b.nodes.size() ? a : b;
        Grid small = big == a ? b : a;
        boolean joinedPower = a.powered || b.powered;
        List<ManagedGridNode<?>> moved = List.copyOf(small.nodes);
        for (ManagedGridNode<?> node : moved) {
            small.remove(node);
            big.add(node);
        }
        big.setPowered(joinedPower);
        if (small.powered != joinedPower) {
            for (ManagedGridNode<?> node : moved) {
                node.stateChanged(IGridNodeListener.State.POWER);
            }
        }
        return big;
    }
}
