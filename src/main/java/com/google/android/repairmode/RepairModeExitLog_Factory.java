/*
 * Builds a new RepairModeExitLog with a fresh file handle on every get() call.
 */
package com.google.android.repairmode;

import dagger.internal.Provider;

public final class RepairModeExitLog_Factory implements Provider {
    @Override
    public final Object get() {
        return new RepairModeExitLog(new RepairModeExitLog$FileHandle());
    }
}
