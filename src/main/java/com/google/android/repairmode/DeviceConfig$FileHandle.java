package com.google.android.repairmode;

/** Handle passed to {@link DeviceConfig} on construction. */
public final class DeviceConfig$FileHandle {
}
