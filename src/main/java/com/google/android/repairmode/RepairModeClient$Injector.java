/*
 * Holds the services, tracer and per-user property key that RepairModeClient reads; the
 * two-argument constructor fills every field from the given context and tracer.
 */
package com.google.android.repairmode;

import android.content.Context;
import android.os.UserManager;
import android.os.image.DynamicSystemManager;

public final class RepairModeClient$Injector {
        public Context mContext;
        public DynamicSystemManager mDynSystem;
        public UserManager mUserManager;
        public String mInitCompletedKey;
        public RepairModeTracer mRepairModeTracer;

        public RepairModeClient$Injector() {}

        public RepairModeClient$Injector(Context context, RepairModeTracer repairModeTracer) {
            this.mContext = context;
            this.mDynSystem = context.getSystemService(DynamicSystemManager.class);
            this.mUserManager = context.getSystemService(UserManager.class);
            // Ending the key with the user id gives each user its own init-completed flag, e.g.
            // user 10 reads repair_mode.init_completed.10.
            this.mInitCompletedKey = "repair_mode.init_completed." + this.mContext.getUserId();
            this.mRepairModeTracer = repairModeTracer;
        }
}
