/*
 * Creates a new tracer on each get, with a fresh VendorAtom and the reporter from
 * atomStatsReporterProvider, which must be set first. The component wraps this factory in
 * DoubleCheck.
 */
package com.google.android.repairmode;

import android.frameworks.stats.VendorAtom;

import dagger.internal.Provider;

import java.lang.invoke.VarHandle;

public final class RepairModeTracer_Factory implements Provider {
    public Provider atomStatsReporterProvider;

    @Override
    public final Object get() {
        AtomStatsReporter atomStatsReporter =
                (AtomStatsReporter) this.atomStatsReporterProvider.get();
        RepairModeTracer repairModeTracer = new RepairModeTracer();
        repairModeTracer.mAtom = new VendorAtom();
        repairModeTracer.mAtom.reverseDomainName = "";
        repairModeTracer.mAtomStatsReporter = atomStatsReporter;
        // Publishes the filled fields before the tracer is returned.
        VarHandle.storeStoreFence();
        return repairModeTracer;
    }
}
