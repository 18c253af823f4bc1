package ace.flight.redstone;

import java.util.Objects;

/**
 * One action a controllable block offers to redstone proxies. A repeatable action may be claimed
 * by several faces or proxies at once; any other action belongs to one claim at a time.
 */
public record RedstoneAction(String id, String translationKey, RedstoneSignalType signalType, boolean repeatable) {
    /**
     * Rejecting nulls here lets callers compare id() and translationKey() without null checks.
     */
    public RedstoneAction {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(signalType, "signalType");
    }

    public RedstoneAction(String id, String translationKey, RedstoneSignalType signalType) {
        // With this overload the action is not repeatable, so only one claim can hold it at a
        // time.
        this(id, translationKey, signalType, false);
    }
}
