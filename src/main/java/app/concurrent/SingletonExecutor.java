/*
 * Wraps one cached thread pool in a single shared instance: each execute hands the task to that
 * pool, which reuses idle threads and creates new ones when none are free.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor handed out by ExecutorProvider.defaultExecutor().
 */
public final class SingletonExecutor implements Executor {
    public static final SingletonExecutor INSTANCE = new SingletonExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SingletonExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
