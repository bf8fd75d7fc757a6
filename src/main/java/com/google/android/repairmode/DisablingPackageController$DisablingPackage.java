package com.google.android.repairmode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public interface DisablingPackageController$DisablingPackage {
    String getName();

    /** Every entry passes the filter. */
    default boolean shouldDisable() {
        return new DisablingPackageController$PackageFilter().test(this);
    }

    /** The installed application of this entry, or null when it is not installed. */
    default ApplicationInfo getApplicationInfo(PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(getName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Optional hook; the default does nothing.
     */
    default void onDisabled(Context context) {
    }
}
