// Stand-in for Forge's FMLCommonSetupEvent (mod-bus setup step, with work deferred to the main thread); not the real class.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public FMLCommonSetupEvent() {
    }

    // Queued work runs after every listener has seen the event, in queue order (see runQueuedWork).
    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queued.add(work);
        futures.add(future);
        return future;
    }

    // Host helper: runs the queued work in order and completes each future. Every task runs even when
    // one fails; afterwards the first failure is thrown (the others are attached as suppressed).
    public void runQueuedWork() {
        List<Runnable> work;
        List<CompletableFuture<Void>> done;
        synchronized (this) {
            work = new ArrayList<>(queued);
            done = new ArrayList<>(futures);
            queued.clear();
            futures.clear();
        }
        RuntimeException failure = null;
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                done.get(i).complete(null);
            } catch (RuntimeException | Error e) {
                done.get(i).completeExceptionally(e);
                if (failure == null) {
                    failure = new IllegalStateException("common setup work failed", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
