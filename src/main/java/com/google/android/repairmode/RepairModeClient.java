package com.google.android.repairmode;

import android.content.pm.UserInfo;
import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client that provides repair mode API.
 */
public final class RepairModeClient {
    public static final String NAMESPACE_REPAIR_MODE = "repair_mode";
    public static final String PROP_USERDATA_SIZE_GB = "userdata_size_gb";
    public static final String PROP_MAX_USERDATA_SIZE_GB = "max_userdata_size_gb";
    public RepairModeClient$Injector mInjector;

    public RepairModeClient() {}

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
     * Installs the repair mode DSU, enables it and reboots into it. The future completes with
     * false when a step fails, after that step's error atom was reported, or when a step throws.
     */
    public CompletableFuture<Boolean> enterRepairMode() {
        if (!SystemProperties.getBoolean(this.mInjector.mInitCompletedKey, false)) {
            throw new IllegalStateException("Repair Mode not initialized");
        }
        this.enforceUser();
        RepairModeTracer tracer = this.mInjector.mRepairModeTracer;
        VendorAtom atom = tracer.mAtom;
        atom.values = new VendorAtomValue[1];
        atom.atomId = 105079;
        // Free space reported in MiB
        long usableSpace = Environment.getDataDirectory().getUsableSpace();
        atom.values[0] = new VendorAtomValue(1, Long.valueOf(usableSpace >> 20));
        tracer.mAtomStatsReporter.reportAtom(atom);
        // Sizes are configured in GB; the maximum leaves 300 MiB of free space
        InstallationTask task = new InstallationTask();
        task.mDynSystem = this.mInjector.mDynSystem;
        task.mMinUserdataSizeGB = android.provider.DeviceConfig.getLong(
                NAMESPACE_REPAIR_MODE, PROP_USERDATA_SIZE_GB, 2L);
        task.mMaxUserdataSizeGB = Math.min(android.provider.DeviceConfig.getLong(
                NAMESPACE_REPAIR_MODE, PROP_MAX_USERDATA_SIZE_GB, 10L),
                (usableSpace - 314572800L) >> 30);
        InstallationTask$Installer install = new InstallationTask$Installer();
        install.task = task;
        // The install runs on its own single-thread executor, which ends once it is done; its
        // outcome is relayed into installed, and the follow-up step runs on the main executor.
        CompletableFuture<Boolean> installed = new CompletableFuture<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CompletableFuture.supplyAsync(install, executor)
                .whenComplete(new InstallationTask$ResultRelay(installed));
        executor.shutdown();
        return installed.thenApplyAsync(
                new RepairModeClient$EnableAndReboot(this, tracer, this.mInjector.mDynSystem),
                this.mInjector.mContext.getMainExecutor())
                .exceptionally(t -> {
                    Log.e("RepairMode", "Entering repair mode failed", (Throwable) t);
                    return false;
                });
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
