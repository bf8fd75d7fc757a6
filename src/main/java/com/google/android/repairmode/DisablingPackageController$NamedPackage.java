/*
 * A package entry whose name is set through a public field and returned as is.
 */
package com.google.android.repairmode;

public final class DisablingPackageController$NamedPackage
        implements DisablingPackageController$DisablingPackage {
    public String name;

    @Override
    public final String getName() {
        return this.name;
    }
}
