package com.google.android.repairmode;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.UserManager;

import dagger.hilt.internal.GeneratedComponent;

/** Component interfaces of the app; the singleton component is the callers' entry point. */
public final class RepairModeApp_HiltComponents {
    private RepairModeApp_HiltComponents() {}

    /** The application-wide component and the bindings its callers read from it. */
    public interface SingletonC extends GeneratedComponent {
        Context applicationContext();

        RepairModeClient repairModeClient();

        DeviceConfig deviceConfig();

        UserManager userManager();

        AccountManager accountManager();

        RepairModeTracer repairModeTracer();
    }
}
