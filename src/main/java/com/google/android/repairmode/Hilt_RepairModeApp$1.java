/*
 * Builds the app's singleton component by creating each provider and storing it in the component's
 * fields. Each binding except the context factory is wrapped in DoubleCheck, so it is created on
 * first use and reused after that. The order matters: the atom stats reporter provider must exist
 * before the tracer factory that reads it, and the context factory must be stored before the user
 * manager and account manager factories are built from it. repairModeApp must be set before get is
 * called.
 */
package com.google.android.repairmode;

import com.google.android.repairmode.dagger.CoroutinesModule_ProvideBgDispatcherFactory$InstanceHolder;
import com.google.android.repairmode.dagger.SystemModule_ProvideAccountManagerFactory;
import com.google.android.repairmode.dagger.SystemModule_ProvideUserManagerFactory;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import java.lang.invoke.VarHandle;

public final class Hilt_RepairModeApp$1 implements ComponentSupplier {
    /**
     * Must be assigned before get; it becomes the component's application context.
     */
    public RepairModeApp repairModeApp;

    /**
     * Returns a new component on every call; nothing here caches it.
     */
    public final DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl get() {

        ApplicationContextModule applicationContextModule = new ApplicationContextModule(repairModeApp);
        VarHandle.storeStoreFence();

        DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl = new DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.applicationContextModule = applicationContextModule;
        // The background dispatcher comes from a shared holder instance, and it is cached the same
        // way.
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.provideBgDispatcherProvider = DoubleCheck.provider(CoroutinesModule_ProvideBgDispatcherFactory$InstanceHolder.INSTANCE);

        RepairModeExitLog_Factory repairModeExitLog_Factory = new RepairModeExitLog_Factory();
        VarHandle.storeStoreFence();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.repairModeExitLogProvider = DoubleCheck.provider(repairModeExitLog_Factory);

        // The same cached reporter provider goes to both the component and the tracer factory, so
        // both hand out one reporter instance.
        Provider provider = DoubleCheck.provider(AtomStatsReporter_Factory$InstanceHolder.INSTANCE);
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.atomStatsReporterProvider = provider;

        RepairModeTracer_Factory repairModeTracer_Factory = new RepairModeTracer_Factory();
        repairModeTracer_Factory.atomStatsReporterProvider = provider;
        VarHandle.storeStoreFence();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.repairModeTracerProvider = DoubleCheck.provider(repairModeTracer_Factory);

        ApplicationContextModule_ProvideContextFactory applicationContextModule_ProvideContextFactory = new ApplicationContextModule_ProvideContextFactory(applicationContextModule);
        VarHandle.storeStoreFence();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.provideContextProvider = applicationContextModule_ProvideContextFactory;

        SystemModule_ProvideUserManagerFactory systemModule_ProvideUserManagerFactory = new SystemModule_ProvideUserManagerFactory();
        systemModule_ProvideUserManagerFactory.contextProvider = applicationContextModule_ProvideContextFactory;
        VarHandle.storeStoreFence();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.provideUserManagerProvider = DoubleCheck.provider(systemModule_ProvideUserManagerFactory);

        // Reads back the factory stored just above, so the user manager and account manager
        // providers use the same context factory.
        ApplicationContextModule_ProvideContextFactory applicationContextModule_ProvideContextFactory2 = daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.provideContextProvider;
        SystemModule_ProvideAccountManagerFactory systemModule_ProvideAccountManagerFactory = new SystemModule_ProvideAccountManagerFactory(applicationContextModule_ProvideContextFactory2);
        VarHandle.storeStoreFence();
        daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl.provideAccountManagerProvider = DoubleCheck.provider(systemModule_ProvideAccountManagerFactory);

        // The final fence makes every provider field visible before the component reference
        // escapes to the caller.
        VarHandle.storeStoreFence();
        return daggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl;
    }
}
