package ace.flight.navigation;

import java.util.Objects;

/**
 * Outcome of offering a leased command to a controller's command port. An accepted result
 * carries the commit that publishes the controller's staged state; the caller runs it once every
 * port of the step has accepted, and drops it otherwise.
 */
public record NavigationPortResult(Status status, boolean active, Runnable commit) {
    public enum Status {
        /** The command was taken; commit publishes it. */
        ACCEPTED,
        /** Local authority or gating refused the command this step. */
        BLOCKED,
        /** The controller could not compute a contribution. */
        FAILED
    }

    /**
     * Shared no-op commit, so refused results can be run or dropped alike.
     */
    private static final Runnable NO_COMMIT = () -> {
    };
    /**
     * FAILED and BLOCKED are shared instances, never active.
     */
    private static final NavigationPortResult FAILED = new NavigationPortResult(Status.FAILED, false, NO_COMMIT);
    private static final NavigationPortResult BLOCKED = new NavigationPortResult(Status.BLOCKED, false, NO_COMMIT);

    public NavigationPortResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(commit, "commit");
        // Refused results always carry active false, so callers can test active alone.
        if (status != Status.ACCEPTED && active) {
            throw new IllegalArgumentException("only an accepted port result can be active");
        }
    }

    public static NavigationPortResult failed() {
        return FAILED;
    }

    public static NavigationPortResult blocked() {
        return BLOCKED;
    }

    /** active tells whether the controller contributes this step (false when suppressed). */
    public static NavigationPortResult accepted(boolean active, Runnable commit) {
        // An accepted result may be inactive, with a commit that still has to run.
        return new NavigationPortResult(Status.ACCEPTED, active, commit);
    }

    public boolean accepted() {
        return status == Status.ACCEPTED;
    }
}
