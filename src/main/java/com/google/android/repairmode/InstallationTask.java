/*
 * Holds a dynamic system manager handle and the minimum and maximum userdata sizes for an
 * installation.
 */
package com.google.android.repairmode;

import android.os.image.DynamicSystemManager;

public final class InstallationTask {
    public static final String PARTITION_NAME = "userdata";
    public DynamicSystemManager mDynSystem;
    public long mMaxUserdataSizeGB;
    public long mMinUserdataSizeGB;
}
