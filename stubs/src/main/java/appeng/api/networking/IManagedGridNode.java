// Stand-in for AE2's IManagedGridNode: the grid node a block entity keeps and sets up before it is placed.
package appeng.api.networking;

public interface IManagedGridNode {
    void setFlags(GridFlags... flags);

    void setIdlePowerUsage(double usagePerTick);

    <T> void addService(Class<T> serviceClass, T service);

    boolean isPowered();
}
