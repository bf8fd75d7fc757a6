package com.google.android.repairmode;

/** Handle passed to {@link RepairModeExitLog} on construction. */
public final class RepairModeExitLog$FileHandle {
}
