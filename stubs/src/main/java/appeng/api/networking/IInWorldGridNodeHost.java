// Stand-in for AE2's IInWorldGridNodeHost: a block that has grid nodes cables can connect to.
package appeng.api.networking;

import appeng.api.util.AECableType;
import net.minecraft.core.Direction;

public interface IInWorldGridNodeHost {
    /** The node reachable from that side, or null. */
    IGridNode getGridNode(Direction dir);

    /** How a cable attached on that side is drawn. */
    AECableType getCableConnectionType(Direction dir);
}
