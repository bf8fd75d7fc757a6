/*
 * Holds one shared factory instance, created when this holder class is first initialized.
 */
package com.google.android.repairmode;

public abstract class AtomStatsReporter_Factory$InstanceHolder {
    public static final AtomStatsReporter_Factory INSTANCE = new AtomStatsReporter_Factory();
}
