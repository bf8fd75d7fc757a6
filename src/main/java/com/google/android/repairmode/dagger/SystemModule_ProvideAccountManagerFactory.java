/*
 * Provides the AccountManager system service, looked up from the injected application Context on
 * each get call. The getClass calls throw NullPointerException if the context or the service is
 * null, rather than returning null to the consumer.
 */
package com.google.android.repairmode.dagger;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.Provider;

public final class SystemModule_ProvideAccountManagerFactory implements Provider {
  public final Provider contextProvider;

  public SystemModule_ProvideAccountManagerFactory(ApplicationContextModule_ProvideContextFactory contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public final Object get() {
    Context context = (Context) contextProvider.get();
    context.getClass();
    Object systemService = context.getSystemService(AccountManager.class);
    systemService.getClass();
    return (AccountManager) systemService;
  }
}
