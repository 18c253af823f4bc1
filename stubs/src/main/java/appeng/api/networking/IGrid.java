// Stand-in for AE2's IGrid: a network of connected grid nodes; it is powered or not.
package appeng.api.networking;

import java.util.Set;

public interface IGrid {
    boolean isPowered();

    /** Switches the grid's power (as its energy sources do); its nodes hear of the change. */
    void setPowered(boolean powered);

    /** The AE per tick all its nodes draw while idle. */
    double getIdlePowerUsage();

    Set<? extends IGridNode> getNodes();
}
