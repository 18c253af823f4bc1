package ace.flight.physics;

/**
 * Scope around the physics prepare pass, within which block-entity client syncs are batched.
 * Block entities send their data from the server tick rather than from the physics pass, so the
 * scope has nothing to flush; closing never throws, so it fits try-with-resources.
 */
public final class OutputSyncBatch {
    private OutputSyncBatch() {
    }

    /**
     * Each call makes a new scope. close does nothing, so nesting or closing twice has no effect.
     */
    public static Scope begin() {
        return new Scope();
    }

    public static final class Scope implements AutoCloseable {
        private Scope() {
        }

        @Override
        public void close() {
        }
    }
}
