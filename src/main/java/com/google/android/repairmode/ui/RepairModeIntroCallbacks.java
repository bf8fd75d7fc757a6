/*
 * Routes activity results, dialog results and a provider lookup for the repair-mode intro screen
 * through one class, where classId picks the behavior and owner holds the fragment. With classId
 * 0, a screen-lock setup result either shows a restart dialog or asks for the credential again.
 * Any other classId treats the result as the outcome of credential preparation. A successful
 * preparation and the restart dialog's confirm key both mark the fragment busy, post a button
 * refresh to its handler and start the installation on a new thread.
 */
package com.google.android.repairmode.ui;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;

import com.android.internal.widget.LockPatternUtils;
import com.google.android.repairmode.DeviceConfig;
import com.google.android.repairmode.DeviceConfig$FileHandle;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;

import javax.inject.Provider;

public final class RepairModeIntroCallbacks
implements ActivityResultCallback, FragmentResultListener, Provider {
    /**
     * Picks the branch in onActivityResult: 0 handles screen-lock setup results, and any other
     * value handles credential preparation results.
     */
    private final int classId;
    /**
     * Cast to RepairModeIntroFragment in both callbacks, so it must be one whenever they run.
     */
    private final Object owner;

    public RepairModeIntroCallbacks(int classId, Object owner) {
        this.classId = classId;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (classId) {
            case 0: {
                RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) owner;
                KeyguardUtils keyguardUtils = repairModeIntroFragment.mKeyguardUtils;
                // Only a secure device whose credential type is not a pattern reaches the result
                // data. An insecure device, a pattern lock or a null data intent all fall through
                // to the cancel log below.
                if (keyguardUtils.mContext.getSystemService(KeyguardManager.class).isDeviceSecure()
                        && new LockPatternUtils(keyguardUtils.mContext)
                                .getCredentialTypeForUser(keyguardUtils.mContext.getUserId())
                                != LockPatternUtils.CREDENTIAL_TYPE_PATTERN) {
                    Intent data = ((ActivityResult) result).data;
                    if (data != null) {
                        // A missing extra reads as false, so the fragment is asked to prepare the
                        // credential again.
                        if (data.getBooleanExtra("wrote_repair_mode_credential", false)) {
                            AlertDialogFragment.show(repairModeIntroFragment,
                                    R.string.restart_enter_repair_mode_title,
                                    R.string.restart_enter_repair_mode_message,
                                    R.string.restart_now,
                                    "dialog_action_reboot_now");
                        } else {
                            Log.e("RepairModeIntroFragment", "Failed to save the credential,"
                                    + " prompt the user to enter it again");
                            repairModeIntroFragment.prepareRepairModeDeviceCredential();
                        }

                        // Returning here keeps a handled result from also logging the cancel
                        // message.
                        return;
                    }
                }

                Log.d("RepairModeIntroFragment",
                        "Set up a screen lock for repair mode is canceled");

                return;
            }
            default: {
                RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) owner;
                ActivityResult activityResult = (ActivityResult) result;
                // -1 is Activity.RESULT_OK. Any other code, such as a cancel, leaves mInProgress
                // and the button unchanged.
                if (activityResult.resultCode != -1) {
                    Log.d("RepairModeIntroFragment",
                            "Failed to prepare device credential for entering repair mode");
                    return;
                } else {
                    // Set before runnable 1 is posted so that the refresh disables the button,
                    // while runnable 0 does the installation off the main thread.
                    repairModeIntroFragment.mInProgress = true;
                    repairModeIntroFragment.mHandler.post(
                            new RepairModeIntroRunnable(repairModeIntroFragment, 1));
                    new Thread(new RepairModeIntroRunnable(repairModeIntroFragment, 0)).start();

                    return;
                }
            }
        }
    }

    /**
     * Each call builds a fresh DeviceConfig with a new file handle, so callers get no shared
     * instance from this provider.
     */
    public Object get() {
        return new DeviceConfig(new DeviceConfig$FileHandle());
    }

    @Override
    public void onFragmentResult(String resultKey, Bundle result) {
        RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) owner;
        // Keys match the action strings passed to AlertDialogFragment.show, and any other key is
        // ignored.
        if (resultKey.equals("dialog_action_reboot_now")) {
            repairModeIntroFragment.mInProgress = true;
            repairModeIntroFragment.mHandler.post(
                    new RepairModeIntroRunnable(repairModeIntroFragment, 1));
            new Thread(new RepairModeIntroRunnable(repairModeIntroFragment, 0)).start();
        } else if (resultKey.equals("dialog_action_choose_new_lock")) {
            // Starts the lock setup intent again through the fragment's launcher.
            repairModeIntroFragment.mSetupScreenLockLauncher.launch(
                    repairModeIntroFragment.mKeyguardUtils.createSetupLockScreenIntent());
        }
    }
}
