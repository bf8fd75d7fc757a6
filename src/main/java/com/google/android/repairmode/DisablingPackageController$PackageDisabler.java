/*
 * Function that disables the app named by a DisablingPackage through PackageManager, returning the
 * package on success and null on failure, so callers can tell which packages were actually
 * disabled.
 */
package com.google.android.repairmode;

import android.content.pm.PackageManager;
import android.util.Log;

import java.util.function.Function;

public final class DisablingPackageController$PackageDisabler implements Function {
    public final PackageManager packageManager;

    @Override
    public final Object apply(Object obj) {
        PackageManager packageManager = this.packageManager;
        DisablingPackageController$DisablingPackage disablingPackage = (DisablingPackageController$DisablingPackage) obj;
        try {
            // Marks the app as disabled by the user; passing flags 0 omits DONT_KILL_APP, so the
            // app's process may be stopped.
            packageManager.setApplicationEnabledSetting(disablingPackage.getName(),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            return disablingPackage;
        } catch (Exception e) {
            Log.w("RepairMode", "Failed to disable package=" + disablingPackage.getName() + ", error=" + e.getMessage());
            // Null signals failure; callers must filter it out before using the result.
            return null;
        }
    }

    public DisablingPackageController$PackageDisabler(PackageManager packageManager) {
        this.packageManager = packageManager;
    }
}
