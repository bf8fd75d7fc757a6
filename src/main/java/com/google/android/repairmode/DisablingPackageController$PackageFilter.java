package com.google.android.repairmode;

import java.util.function.Predicate;

public final class DisablingPackageController$PackageFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        // Rejects null entries; every other package passes.
        ((DisablingPackageController$DisablingPackage) obj).getClass();
        // Every non-null package passes, so this filter never removes an entry.
        return true;
    }
}
