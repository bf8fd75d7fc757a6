/*
 * Routes activity results, fragment results and a provider call back into RepairModeIntroFragment,
 * with the integer classId choosing which path onActivityResult takes. Each result path ends in
 * one of three ways: it starts the enter-repair-mode work, it relaunches screen-lock setup or
 * credential preparation, or it logs and stops. Starting the work sets mInProgress first. It then
 * posts a runnable that refreshes the button on the fragment's handler, and runs the start
 * runnable on a new thread.
 */
package com.google.android.repairmode.ui;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;

import com.android.internal.widget.LockPatternUtils;
import com.google.android.repairmode.DeviceConfig;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;

import javax.inject.Provider;

public final class RepairModeIntroFragmentCallback
        implements ActivityResultCallback,
                FragmentResultListener,
                Provider {
    /**
     * Selects the onActivityResult branch: 0 handles the screen-lock setup result, and any other
     * value handles the credential-preparation result.
     */
    public final int classId;
    /**
     * Held as Object and cast to RepairModeIntroFragment in both result handlers, so any other
     * type makes those casts throw ClassCastException.
     */
    public final Object fragment;

    public RepairModeIntroFragmentCallback(int classId, Object fragment) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override // javax.inject.Provider
    public Object get() {
        // Builds a new DeviceConfig on every call, so callers never share an instance through this
        // provider.
        return new DeviceConfig(new DeviceConfig.FileHandle());
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        int classId = this.classId;
        RepairModeIntroFragment repairModeIntroFragment =
                (RepairModeIntroFragment) this.fragment;
        ActivityResult activityResult = (ActivityResult) obj;
        switch (classId) {
            case 0:
                KeyguardUtils keyguardUtils = repairModeIntroFragment.mKeyguardUtils;
                // Continues only when the device now has a secure lock, its credential type is not
                // 1, and the result carries an intent. Any failed check, including a result with
                // no data, falls through to the cancel log.
                if (keyguardUtils.mContext.getSystemService(KeyguardManager.class).isDeviceSecure()
                        && new LockPatternUtils(keyguardUtils.mContext)
                                .getCredentialTypeForUser(keyguardUtils.mContext.getUserId()) != 1
                        && activityResult.data != null) {
                    if (activityResult.data.getBooleanExtra("wrote_repair_mode_credential", false)) {
                        AlertDialogFragment.show(
                                repairModeIntroFragment, R.string.restart_enter_repair_mode_title,
                                R.string.restart_enter_repair_mode_message, R.string.restart_now,
                                "dialog_action_reboot_now");
                        return;
                    }
                    Log.e(
                            "RepairModeIntroFragment",
                            "Failed to save the credential, prompt the user to enter it again");
                    // Runs credential preparation again when the returned intent lacks the
                    // wrote_repair_mode_credential flag or has it set to false.
                    repairModeIntroFragment.prepareRepairModeDeviceCredential();
                    return;
                }
                Log.d("RepairModeIntroFragment", "Set up a screen lock for repair mode is "
                        + "canceled");
                return;
            default:
                // -1 is Activity.RESULT_OK; any other code, such as a cancel, stops without
                // starting the work.
                if (activityResult.resultCode != -1) {
                    Log.d("RepairModeIntroFragment",
                            "Failed to prepare device credential for entering repair mode");
                    return;
                } else {
                    // Set before posting so the posted runnable disables the button while the
                    // background thread runs.
                    repairModeIntroFragment.mInProgress = true;
                    repairModeIntroFragment.mHandler.post(
                            new RepairModeIntroFragmentRunnable(repairModeIntroFragment, 1));
                    new Thread(new RepairModeIntroFragmentRunnable(repairModeIntroFragment, 0))
                            .start();
                    return;
                }
        }
    }


    @Override // androidx.fragment.app.FragmentResultListener
    public void onFragmentResult(Bundle bundle, String str) {
        RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) this.fragment;
        // Runs the same start sequence as the non-zero onActivityResult branch, triggered here by
        // the restart dialog's action key.
        if (str.equals("dialog_action_reboot_now")) {
            repairModeIntroFragment.mInProgress = true;
            repairModeIntroFragment.mHandler.post(
                    new RepairModeIntroFragmentRunnable(repairModeIntroFragment, 1));
            new Thread(new RepairModeIntroFragmentRunnable(repairModeIntroFragment, 0)).start();
        } else if (str.equals("dialog_action_choose_new_lock")) {
            repairModeIntroFragment.mSetupScreenLockLauncher.launch(
                    repairModeIntroFragment.mKeyguardUtils.createSetupLockScreenIntent());
        }
    }
}
