/*
 * Returns the executor held in SingletonExecutor.INSTANCE as the default.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public abstract class ExecutorProvider {
    public static Executor defaultExecutor() {
        return SingletonExecutor.INSTANCE;
    }
}
