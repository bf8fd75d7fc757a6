/*
 * Sets up the app's dependency component: the constructor wires a component manager, and onCreate
 * builds the singleton component once before calling the platform onCreate.
 */
package com.google.android.repairmode;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/** Application class for repair mode app. */
public final class RepairModeApp extends Application implements GeneratedComponentManager {
  /**
   * Guard that keeps the component from being built a second time if onCreate runs again.
   */
  public boolean injected = false;
  public final ApplicationComponentManager componentManager;

  public RepairModeApp() {
    Hilt_RepairModeApp$1 componentCreator = new Hilt_RepairModeApp$1();
    // The creator keeps a reference back to this app so it can build the component around it.
    componentCreator.repairModeApp = this;
    ApplicationComponentManager manager = new ApplicationComponentManager(componentCreator);
    componentManager = manager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public final void onCreate() {
    if (!injected) {
      injected = true;
      // Creates the singleton component on first start.
      componentManager.generatedComponent();
    }
    super.onCreate();
  }
}
