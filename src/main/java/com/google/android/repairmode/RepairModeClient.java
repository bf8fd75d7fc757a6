package com.google.android.repairmode;

import android.content.pm.UserInfo;
import android.os.PowerManager;
import android.os.SystemProperties;

/**
 * Client that provides repair mode API.
 */
public final class RepairModeClient {
    public static final String NAMESPACE_REPAIR_MODE = "repair_mode";
    public static final String PROP_USERDATA_SIZE_GB = "userdata_size_gb";
    public static final String PROP_MAX_USERDATA_SIZE_GB = "max_userdata_size_gb";
    public final RepairModeClient$Injector mInjector;

    public RepairModeClient(RepairModeClient$Injector injector) {
        this.mInjector = injector;
    }

    /**
     * Rejects the caller unless the current context user exists and is an admin; a null UserInfo
     * also throws, and its message then shows user=null.
     */
    public final void enforceUser() {
        UserInfo userInfo =
                this.mInjector.mUserManager.getUserInfo(this.mInjector.mContext.getUserId());
        if (userInfo == null || !userInfo.isAdmin()) {
            throw new SecurityException("Repair Mode not available to user=" + userInfo);
        }
    }

    /**
     * The DSU is removed before any reboot, so the next boot no longer starts in repair mode.
     */
    public void exit(boolean rebootImmediately) {
        this.enforceUser();
        this.mInjector.mDynSystem.remove();
        if (rebootImmediately) {
            this.mInjector.mContext.getSystemService(PowerManager.class).reboot((String) null);
        }
    }

    /**
     * Both checks are needed: a DSU must be in use and its active slot must be "repairmode.lock",
     * so other DSU slots never count as repair mode.
     */
    public final boolean isInRepairMode() {
        return this.mInjector.mDynSystem.isInUse() && "repairmode.lock".equals(this.mInjector.mDynSystem.getActiveDsuSlot());
    }

    /**
     * Clears the per-user flag that RepairModeInit.initialize sets to true as its last step.
     */
    public void resetInitCompleted() {
        SystemProperties.set(this.mInjector.mInitCompletedKey, String.valueOf(false));
    }
}
