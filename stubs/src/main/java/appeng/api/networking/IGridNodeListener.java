// Stand-in for AE2's IGridNodeListener: tells a node's owner that the node's state changed.
package appeng.api.networking;

@FunctionalInterface
public interface IGridNodeListener<T> {
    void onStateChanged(T nodeOwner, IGridNode node, State state);

    enum State {
        /** The grid's power went on or off. */
        POWER
    }
}
