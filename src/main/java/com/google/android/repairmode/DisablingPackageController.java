package com.google.android.repairmode;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Objects;
import java.util.stream.Stream;

/** Disables packages for repair mode and runs each one's onDisabled hook. */
public final class DisablingPackageController {
    private DisablingPackageController() {}

    /**
     * Disables the installed package for the user; once disabled, its entry's onDisabled runs. A
     * failure in either step is logged, not thrown.
     */
    public static void disablePackage(Context context, ApplicationInfo applicationInfo) {
        DisablingPackageController$DisablingPackage disablingPackage =
                new DisablingPackageController$DisablingGoogleSearch();
        if (!disablingPackage.getName().equals(applicationInfo.packageName)) {
            DisablingPackageController$NamedPackage namedPackage =
                    new DisablingPackageController$NamedPackage();
            namedPackage.name = applicationInfo.packageName;
            disablingPackage = namedPackage;
        }
        Stream.of(disablingPackage)
                .filter(new DisablingPackageController$PackageFilter())
                .map(new DisablingPackageController$PackageDisabler(
                        context.getPackageManager()))
                .filter(Objects::nonNull)
                .forEach(new DisablingPackageController$OnDisabledRunner(context));
    }
}
