// Stand-in for AE2's IPowerChannelState: a machine that tells whether it has power and is working.
package appeng.api.implementations;

public interface IPowerChannelState {
    boolean isPowered();

    boolean isActive();
}
