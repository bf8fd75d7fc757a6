/*
 * Holds a single shared factory instance, created when this holder class is first initialized.
 */
package com.google.android.repairmode.dagger;

public abstract class CoroutinesModule_ProvideBgDispatcherFactory$InstanceHolder {
    public static final CoroutinesModule_ProvideBgDispatcherFactory INSTANCE = new CoroutinesModule_ProvideBgDispatcherFactory();
}
