/*
 * Looks up UserManager from the application context that contextProvider supplies, and
 * contextProvider must be set before get. A null lookup becomes a NullPointerException, so callers
 * never receive null.
 */
package com.google.android.repairmode.dagger;

import android.os.UserManager;

import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.Provider;

public final class SystemModule_ProvideUserManagerFactory implements Provider {
    public ApplicationContextModule_ProvideContextFactory contextProvider;

    /**
     * The component wraps this factory in DoubleCheck, so the lookup runs once per component.
     */
    @Override
    public final Object get() {
        ApplicationContextModule_ProvideContextFactory contextProvider = this.contextProvider;
        Object systemService =
                contextProvider.get().getSystemService(UserManager.class);
        if (systemService != null) {
            return (UserManager) systemService;
        }
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
}
