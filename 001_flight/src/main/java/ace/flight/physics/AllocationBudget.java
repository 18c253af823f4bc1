package ace.flight.physics;

/**
 * ADMM iteration budget for the allocations run on this thread. A flight computer runs its solve
 * inside run(iterations, ...) with its solver-iterations setting; outside such a run the default
 * applies. Callers clamp the value to 1..120.
 */
public final class AllocationBudget {
    public static final int DEFAULT = 40;

    private static final ThreadLocal<Integer> CURRENT = new ThreadLocal<>();

    private AllocationBudget() {
    }

    public static int current() {
        Integer value = CURRENT.get();
        // With no run active on this thread, the default of 40 applies.
        return value == null ? DEFAULT : value;
    }

    /** Runs the action with the given budget; an outer budget on the same thread is restored. */
    public static void run(int iterations, Runnable action) {
        Integer previous = CURRENT.get();
        CURRENT.set(iterations);
        try {
            action.run();
        } finally {
            // Removing the entry, rather than storing null, leaves nothing behind on a pooled
            // thread once the outermost run ends.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
