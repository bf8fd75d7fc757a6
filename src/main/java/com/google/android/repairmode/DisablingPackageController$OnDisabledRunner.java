/*
 * Consumer that calls onDisabled with the held context on each DisablingPackage it receives,
 * logging any exception with the package name so that it does not propagate to the caller.
 */
package com.google.android.repairmode;

import android.content.Context;
import android.util.Log;

import java.util.function.Consumer;

public final class DisablingPackageController$OnDisabledRunner implements Consumer {
    public final Context context;

    @Override
    public final void accept(Object obj) {
        Context context = this.context;
        // The cast sits outside the try, so a non-package argument throws ClassCastException to
        // the caller.
        DisablingPackageController$DisablingPackage disablingPackage = (DisablingPackageController$DisablingPackage) obj;
        try {
            disablingPackage.onDisabled(context);
        } catch (Exception e) {
            Log.e("RepairMode", "onDisabled() failed on package=" + disablingPackage.getName() + ", error=" + e.getMessage());
        }
    }

    public DisablingPackageController$OnDisabledRunner(Context context) {
        this.context = context;
    }
}
