/*
 * Runs one of two fragment actions chosen by classId: 0 starts repair mode, and any other value
 * refreshes the button's enabled state from mInProgress. The start writes config, checks that
 * repair mode is initialized, calls enforceUser, reports a stats atom and installs on a
 * single-thread executor. The install result is relayed into a future that runs
 * RepairModeClient$EnableAndReboot on the main executor. Any failure in that chain becomes false
 * and reaches RepairModeIntroFragmentConsumer.
 */
package com.google.android.repairmode.ui;

import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.image.DynamicSystemManager;
import android.provider.DeviceConfig;

import com.google.android.repairmode.InstallationTask;
import com.google.android.repairmode.InstallationTask$Installer;
import com.google.android.repairmode.InstallationTask$ResultRelay;
import com.google.android.repairmode.RepairModeClient;
import com.google.android.repairmode.RepairModeClient$EnableAndReboot;
import com.google.android.repairmode.RepairModeTracer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RepairModeIntroFragmentRunnable implements Runnable {
    public final int classId;
    public final RepairModeIntroFragment fragment;

    public RepairModeIntroFragmentRunnable(
            RepairModeIntroFragment repairModeIntroFragment,
            int classId) {
        this.classId = classId;
        this.fragment = repairModeIntroFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int classId = this.classId;
        RepairModeIntroFragment repairModeIntroFragment = this.fragment;
        switch (classId) {
            case 0:
                repairModeIntroFragment.writeDeviceConfig();
                RepairModeClient repairModeClient = repairModeIntroFragment.mRepairModeClient;
                RepairModeClient.Injector injector = repairModeClient.mInjector;
                // Thrown before any future exists, so the consumer never runs and mInProgress is
                // not cleared on this path.
                if (!SystemProperties.getBoolean(injector.mInitCompletedKey, false)) {
                    throw new IllegalStateException("Repair Mode not initialized");
                }
                repairModeClient.enforceUser();
                RepairModeTracer repairModeTracer = injector.mRepairModeTracer;
                VendorAtom atom = repairModeTracer.mAtom;
                atom.values = new VendorAtomValue[1];
                atom.atomId = 105079;
                // Free space reported in MiB
                atom.values[0] = new VendorAtomValue(1,
                        Long.valueOf(Environment.getDataDirectory().getUsableSpace() >> 20));
                repairModeTracer.mAtomStatsReporter.reportAtom(atom);
                // Sizes are configured in GiB; the maximum leaves 300 MiB of free space
                long userdataSize =
                        DeviceConfig.getLong("repair_mode", "userdata_size_gb", 2L) << 30;
                // Capped by the configured maximum and by free space minus headroom; with 5 GiB
                // usable and the default 10 GiB maximum, the cap is 5368709120 - 314572800 =
                // 5054136320 bytes.
                long maxUserdataSize = Math.min(
                        DeviceConfig.getLong("repair_mode", "max_userdata_size_gb", 10L) << 30,
                        Environment.getDataDirectory().getUsableSpace() - 314572800L);
                InstallationTask task =
                        new InstallationTask(userdataSize, maxUserdataSize, injector.mDynSystem);
                DynamicSystemManager dynSystem = injector.mDynSystem;
                CompletableFuture future = new CompletableFuture<>();
                // A fresh executor is made for each start; shutdown right after submission still
                // lets the queued install finish, and afterwards the executor's thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                CompletableFuture.supplyAsync(new InstallationTask$Installer(task),
                                executor)
                        .whenComplete(new InstallationTask$ResultRelay(future));
                executor.shutdown();
                future.thenApplyAsync(new RepairModeClient$EnableAndReboot(
                                repairModeClient, repairModeTracer, dynSystem),
                                injector.mContext.getMainExecutor())
                        .exceptionally(t -> false)
                        .thenAccept(new RepairModeIntroFragmentConsumer(repairModeIntroFragment));
                return;
            default:
                // Enables the button only when no start is in progress.
                repairModeIntroFragment.mButton1.setEnabled(!repairModeIntroFragment.mInProgress);
                return;
        }
    }
}
