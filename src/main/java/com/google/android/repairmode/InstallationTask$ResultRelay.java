/*
 * BiConsumer for a completion callback that relays an installation result into the held future,
 * logging any exception and turning it into false, so waiters get a Boolean instead of an
 * exceptional completion.
 */
package com.google.android.repairmode;

import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class InstallationTask$ResultRelay implements BiConsumer {
    public final CompletableFuture completableFuture;

    @Override
    public final void accept(Object obj, Object obj2) {
        CompletableFuture completableFuture = this.completableFuture;
        Boolean result = (Boolean) obj;
        Throwable th = (Throwable) obj2;
        if (th != null) {
            Log.e("RepairMode", "Installation failed", th);
            completableFuture.complete(false);
        } else {
            // With no exception, the result is passed through as is, null included.
            completableFuture.complete(result);
        }
    }

    public InstallationTask$ResultRelay(CompletableFuture completableFuture) {
        this.completableFuture = completableFuture;
    }
}
