/*
 * Looks up the default IStats service once, at construction, and forwards vendor atoms to it. The
 * constructor resolves the binder, preferring an in-process implementation over a proxy, and
 * stores the result in mStatsService. reportAtom does nothing when that optional is empty.
 * Failures in both steps are logged rather than thrown.
 */
package com.google.android.repairmode;

import android.frameworks.stats.IStats;
import android.frameworks.stats.VendorAtom;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Optional;

/** IStats reporter. */
public final class AtomStatsReporter {
    private static final String TAG = "AtomStatsReporter";
    /**
     * Empty when the service is undeclared, its binder is null, or the lookup threw; it is
     * assigned only in the constructor.
     */
    public Optional<IStats> mStatsService;

    public AtomStatsReporter() {
        String descriptor = IStats.DESCRIPTOR;
        String serviceName = descriptor + "/default";
        Optional<IStats> statsService;
        try {
            // Only a declared service is waited for; an undeclared one leaves the optional empty
            // without blocking.
            if (!ServiceManager.isDeclared(serviceName)) {
                Log.e(TAG, "IStats is not registered");
                statsService = Optional.empty();
            } else {
                // Blocks until the declared service is available.
                IBinder binder = ServiceManager.waitForDeclaredService(serviceName);
                IStats stats;
                if (binder == null) {
                    stats = null;
                } else {
                    // Prefer a local implementation, otherwise talk to the remote binder.
                    IInterface localInterface = binder.queryLocalInterface(descriptor);
                    if (localInterface instanceof IStats) {
                        stats = (IStats) localInterface;
                    } else {
                        IStats.Stub.Proxy proxy = new IStats.Stub.Proxy();
                        proxy.mRemote = binder;
                        stats = proxy;
                    }
                }
                statsService = Optional.ofNullable(stats);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get IStats service", e);
            statsService = Optional.empty();
        }
        mStatsService = statsService;
    }

    public final void reportAtom(VendorAtom event) {
        try {
            // Without a service the atom is silently dropped.
            if (mStatsService.isPresent()) {
                mStatsService.get().reportVendorAtom(event);
            }
        } catch (NoSuchElementException e) {
            Log.e(TAG, "Unable to obtain IStats service.", e);
        } catch (RemoteException | SecurityException re) {
            Log.e(TAG, "Failed to connect to IStats service.", re);
        } catch (Exception e) {
            Log.e(TAG, "Failed to log atom to IStats service.", e);
        }
    }
}
