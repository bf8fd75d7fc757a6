package com.google.android.repairmode;

import android.content.Context;

public interface DisablingPackageController$DisablingPackage {
    String getName();

    /**
     * Optional hook; the default does nothing.
     */
    default void onDisabled(Context context) {
    }
}
