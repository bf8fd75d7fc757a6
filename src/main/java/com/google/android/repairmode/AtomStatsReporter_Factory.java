/*
 * Builds an AtomStatsReporter and wires it to the IStats service by looking up its default
 * instance in the service manager. An undeclared instance, a null binder or any exception leaves
 * the reporter holding an empty Optional. Callers must therefore check for presence before
 * reporting.
 */
package com.google.android.repairmode;

import android.frameworks.stats.IStats;
import android.frameworks.stats.IStats.Stub.Proxy;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;
import android.util.Log;

import dagger.internal.Provider;

import java.util.Optional;

public final class AtomStatsReporter_Factory implements Provider {
   @Override
   public final Object get() {
      AtomStatsReporter reporter = new AtomStatsReporter();
      String descriptor = IStats.DESCRIPTOR;
      String instance = descriptor + "/default";
      Optional optional;
      try {
         if (!ServiceManager.isDeclared(instance)) {
            Log.e("AtomStatsReporter", "IStats is not registered");
            optional = Optional.empty();
         } else {
            // This call can block until the declared service is available, so get() may stall its
            // calling thread.
            IBinder binder = ServiceManager.waitForDeclaredService(instance);
            IStats stats;
            if (binder == null) {
               stats = null;
            } else {
               // Prefer an in-process implementation, otherwise talk to the remote binder.
               IInterface local = binder.queryLocalInterface(descriptor);
               if (local != null && local instanceof IStats) {
                  stats = (IStats)local;
               } else {
                  // The proxy sends each call across the remote binder stored in mRemote.
                  Proxy proxy = new Proxy();
                  proxy.mRemote = binder;
                  stats = proxy;
               }
            }
            // ofNullable turns a null binder into an empty Optional, matching the undeclared and
            // failure paths.
            optional = Optional.ofNullable(stats);
         }
      } catch (Exception e) {
         Log.e("AtomStatsReporter", "Failed to get IStats service", e);
         optional = Optional.empty();
      }
      // The field is assigned after the try, so a reporter is returned on every path and is never
      // null.
      reporter.mStatsService = optional;
      return reporter;
   }
}
