package ace.flight.navigation;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Global fence between controller state changes and navigation commits. Physics-side readers that
 * build and commit a contribution hold the read side; game-side writers that change a controller's
 * gate or target hold the write side, so a commit never mixes states from before and after a
 * change. The lock is reentrant, and a writer may also take the read side.
 */
public final class NavigationControlCommitFence {
    /**
     * A single lock serves every controller, so any writer pauses all commits.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private NavigationControlCommitFence() {
    }

    /** A held lock, released by close; close never throws. */
    public static final class Scope implements AutoCloseable {
        private final Runnable release;
        /**
         * The closed flag makes a second close do nothing rather than unlock a hold this scope no
         * longer has.
         */
        private boolean closed;

        private Scope(Runnable release) {
            this.release = release;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                release.run();
            }
        }
    }

    public static Scope readScope() {
        ReentrantReadWriteLock.ReadLock lock = LOCK.readLock();
        // The lock is taken before the scope exists, so a failure here leaves nothing to release.
        lock.lock();
        return new Scope(lock::unlock);
    }

    /**
     * Do not call this while holding the read side. ReentrantReadWriteLock does not upgrade, so
     * the thread would wait forever.
     */
    public static Scope writeScope() {
        ReentrantReadWriteLock.WriteLock lock = LOCK.writeLock();
        lock.lock();
        return new Scope(lock::unlock);
    }

    public static void withWriteLock(Runnable action) {
        try (Scope ignored = writeScope()) {
            action.run();
        }
    }
}
