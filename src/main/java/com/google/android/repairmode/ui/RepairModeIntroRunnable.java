/*
 * Runs one of two tasks for the repair-mode intro fragment, chosen by classId. Task 0 runs on a
 * worker thread. It writes device config, checks that repair mode was initialized for this user
 * and reports free space. It then sizes a dynamic-system userdata image from DeviceConfig flags
 * and chains the installation, enable-and-reboot on the main executor, and a failure handler. Task
 * 1 only syncs the fragment's button with mInProgress, and it is posted to the fragment's handler
 * after each change of that flag.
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
import com.google.android.repairmode.RepairModeClient$Injector;
import com.google.android.repairmode.RepairModeTracer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RepairModeIntroRunnable implements Runnable {
    private final int classId;
    private final RepairModeIntroFragment fragment;

    public RepairModeIntroRunnable(RepairModeIntroFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0:
                fragment.writeDeviceConfig();
                RepairModeClient client = fragment.mRepairModeClient;
                // An unset or false init property throws here, before any installation work, and
                // the exception escapes run on the calling thread.
                if (!SystemProperties.getBoolean(client.mInjector.mInitCompletedKey, false)) {
                    throw new IllegalStateException("Repair Mode not initialized");
                }
                client.enforceUser();
                RepairModeClient$Injector injector = client.mInjector;
                // Report the free space (in MiB) at the start of the installation.
                VendorAtomValue[] values = new VendorAtomValue[1];
                RepairModeTracer tracer = injector.mRepairModeTracer;
                VendorAtom atom = tracer.mAtom;
                // The tracer's atom object is reused, so its values and id are overwritten on each
                // report.
                atom.values = values;
                atom.atomId = 105079;
                // Shifting by 20 divides bytes by 1 MiB, so 5368709120 bytes gives 5120.
                long freeMib = Environment.getDataDirectory().getUsableSpace() >> 20;
                values[0] = new VendorAtomValue(1, Long.valueOf(freeMib));
                tracer.mAtomStatsReporter.reportAtom(atom);
                // The flag is in GiB and is shifted by 30 to get bytes, so the default 2 gives
                // 2147483648.
                long userdataSize =
                        DeviceConfig.getLong("repair_mode", "userdata_size_gb", 2L) << 30;
                // Never use more than the configured maximum, and keep 300 MiB free.
                long maxUserdataSize = Math.min(
                        DeviceConfig.getLong("repair_mode", "max_userdata_size_gb", 10L) << 30,
                        Environment.getDataDirectory().getUsableSpace() - 314572800L);
                // Both sizes are in bytes. For example, the default maximum of 10 GiB is
                // 10737418240, but with 5368709120 bytes usable the cap becomes 5054136320.
                InstallationTask task =
                        new InstallationTask(userdataSize, maxUserdataSize, injector.mDynSystem);
                DynamicSystemManager dynSystem = injector.mDynSystem;
                // ResultRelay completes this future when the installer finishes, which separates
                // the install executor from the follow-up chain.
                CompletableFuture installed = new CompletableFuture<>();
                ExecutorService executor = Executors.newSingleThreadExecutor();
                CompletableFuture.supplyAsync(new InstallationTask$Installer(task),
                                executor)
                        .whenComplete(new InstallationTask$ResultRelay(installed));
                // Shutdown lets the already submitted install run to the end but accepts no new
                // tasks.
                executor.shutdown();
                // EnableAndReboot runs on the main executor only if installed completes normally.
                // Otherwise its exception skips this stage and reaches exceptionally below.
                CompletableFuture success = installed.thenApplyAsync(
                        new RepairModeClient$EnableAndReboot(client, tracer, dynSystem),
                        injector.mContext.getMainExecutor());
                RepairModeIntroFragment repairModeIntroFragment = fragment;
                // Only a true result leaves the button disabled. False or null clears mInProgress
                // and re-enables it. A stage that fails with an exception counts as false.
                success = success.exceptionally(t -> false);
                success.thenAccept(
                    stat -> {
                        // Null and false are handled alike here.
                        Boolean bool = (Boolean) stat;
                        if (bool != null && bool.booleanValue()) {
                            return;
                        }
                        // Cleared before runnable 1 is posted so that the refresh re-enables the
                        // button.
                        repairModeIntroFragment.mInProgress = false;
                        repairModeIntroFragment.mHandler.post(
                                new RepairModeIntroRunnable(repairModeIntroFragment, 1));
                    });
                break;
            default:
                // Runs on the handler's thread, enabling the button only while no run is in
                // progress.
                fragment.mButton1.setEnabled(!fragment.mInProgress);
                break;
        }
    }
}
