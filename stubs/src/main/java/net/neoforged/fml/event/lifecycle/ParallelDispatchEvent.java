// Stand-in for NeoForge's ParallelDispatchEvent: a setup event whose enqueued work runs after all mods saw it.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(runnable);
        futures.add(future);
        return future;
    }

    /** Runs the enqueued work on the main thread, as the loader does after the event. */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            // A throw here ends the loop; NeoForge fails only that future.
            work.get(i).run();
            futures.get(i).complete(null);
        }
    }
}
