/*
 * A Runnable tied to a RepairModeIntroFragment, where the byte given to the constructor chooses
 * what run does. Byte 0 runs the enter sequence off the main thread, byte 1 clears progress after
 * a failure, and any other byte syncs the main button with mInProgress. When case 0 throws, it
 * posts a byte-1 instance to the fragment's main handler, so the two cases work together across
 * threads.
 */
package com.google.android.repairmode.ui;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

public final class RepairModeIntroFragment$$ExternalSyntheticLambda1 implements Runnable {
    public RepairModeIntroFragment f$0;
    public final byte $r8$classId;

    public RepairModeIntroFragment$$ExternalSyntheticLambda1(byte classId) {
        this.$r8$classId = classId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte classId = this.$r8$classId;
        RepairModeIntroFragment repairModeIntroFragment = this.f$0;
        switch (classId) {
            case 0:
                try {
                    repairModeIntroFragment.writeDeviceConfig();
                    // Writes the configuration before entering, as enterRepairMode does. The
                    // future's outcome goes to a byte-0
                    // RepairModeIntroFragment$$ExternalSyntheticLambda2, which resets progress
                    // unless entering succeeded.
                    CompletableFuture future = repairModeIntroFragment.mRepairModeClient.enter();
                    RepairModeIntroFragment$$ExternalSyntheticLambda2 enterResultHandler =
                            new RepairModeIntroFragment$$ExternalSyntheticLambda2((byte) 0);
                    enterResultHandler.f$0 = repairModeIntroFragment;
                    Handler handler = repairModeIntroFragment.mHandler;
                    // Deliver the result on the main thread
                    RepairModeIntroFragment$$ExternalSyntheticLambda3 mainThreadExecutor =
                            new RepairModeIntroFragment$$ExternalSyntheticLambda3();
                    mainThreadExecutor.f$0 = handler;
                    future.handleAsync(enterResultHandler, mainThreadExecutor);
                    return;
                } catch (Throwable throwable) {
                    Log.e("RepairModeIntroFragment", "Failed to enter repair mode", throwable);
                    RepairModeIntroFragment$$ExternalSyntheticLambda1 resetProgress =
                            new RepairModeIntroFragment$$ExternalSyntheticLambda1((byte) 1);
                    resetProgress.f$0 = repairModeIntroFragment;
                    repairModeIntroFragment.mHandler.post(resetProgress);
                    return;
                }
            case 1:
                // Only a fragment that is added and still has a view gets the button update.
                // Otherwise just the flag is cleared, and onViewCreated or onResume applies it
                // later.
                if (repairModeIntroFragment.isAdded() && repairModeIntroFragment.mView != null) {
                    repairModeIntroFragment.setInProgress$1(false);
                    return;
                }
                repairModeIntroFragment.mInProgress = false;
                return;
            default:
                // Same rule as the runnable posted by setInProgress$1: the button is enabled
                // exactly when no attempt is running.
                repairModeIntroFragment.mButton1.setEnabled(!repairModeIntroFragment.mInProgress);
                return;
        }
    }
}
