/*
 * Provides a background Executor from the injected coroutine dispatcher: the dispatcher's own
 * executor when it has one, otherwise a wrapper that forwards tasks to the dispatcher.
 */
package com.google.android.repairmode.dagger;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import java.lang.invoke.VarHandle;
import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DispatcherExecutor;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class CoroutinesModule_ProvideBgExecutorFactory implements Provider {
    /**
     * Must be set before get() is called; being scoped, it yields one shared dispatcher.
     */
    public DoubleCheck dispatcherProvider;

    @Override
    public final Object get() {
        CoroutineDispatcher dispatcher = (CoroutineDispatcher) dispatcherProvider.get();
        // Reuse the dispatcher's own executor when it is backed by one
        ExecutorCoroutineDispatcher executorDispatcher =
                dispatcher instanceof ExecutorCoroutineDispatcher ? (ExecutorCoroutineDispatcher) dispatcher : null;
        if (executorDispatcher != null) {
            Executor executor = executorDispatcher.getExecutor();
            // A null executor falls through to the wrapper below.
            if (executor != null) {
                return executor;
            }
        }
        // Otherwise wrap the dispatcher in an executor
        DispatcherExecutor executor = new DispatcherExecutor();
        executor.dispatcher = dispatcher;
        // Keeps the dispatcher write ordered before the executor is published to other threads.
        VarHandle.storeStoreFence();
        return executor;
    }
}
