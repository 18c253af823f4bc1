package ace.flight.block;

import ace.flight.redstone.RedstoneSignalType;

/**
 * Pure semantics for mouse-view mode's redstone input.
 * <p>
 * A rising edge toggles the view-lock state. When restoring from saved data,
 * the mode is only resumed from a client packet whose persisted state was enabled;
 * otherwise it reads back as inactive.
 */
final class MouseViewLockRedstoneLogic {
    static final RedstoneSignalType SIGNAL_TYPE = RedstoneSignalType.PULSE;

    private MouseViewLockRedstoneLogic() {
    }

    /**
     * Rising edge flips the state; any other input leaves it, so holding the signal high toggles
     * only once.
     */
    static boolean enabledForSignal(boolean enabled, boolean risingEdge) {
        return risingEdge
                ? !enabled
                : enabled;
    }

    /**
     * State survives a read only for client packets; any other read always restores it as off.
     */
    static boolean enabledAfterRead(boolean persistedEnabled, boolean clientPacket) {
        return clientPacket && persistedEnabled;
    }
}
