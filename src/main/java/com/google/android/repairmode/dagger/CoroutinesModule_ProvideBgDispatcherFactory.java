/*
 * Supplies the background coroutine dispatcher for injection: get returns the shared kotlinx IO
 * scheduler singleton, so every consumer receives the same instance.
 */
package com.google.android.repairmode.dagger;

import dagger.internal.Provider;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;
import kotlinx.coroutines.scheduling.DefaultScheduler;

public final class CoroutinesModule_ProvideBgDispatcherFactory implements Provider {
  @Override
  public final Object get() {
    DefaultScheduler defaultScheduler = (DefaultScheduler) Dispatchers.getDefault();
    DefaultIoScheduler ioScheduler = DefaultIoScheduler.INSTANCE;
    // Throws NullPointerException if the singleton is null, rather than returning null.
    ioScheduler.getClass();
    return ioScheduler;
  }
}
