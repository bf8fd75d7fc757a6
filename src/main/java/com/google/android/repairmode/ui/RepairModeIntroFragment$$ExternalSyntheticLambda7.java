/*
 * One callback type for RepairModeIntroFragment's lock and dialog flow, where f$0 holds the
 * fragment, or the Hilt component for byte 3. As a FragmentResultListener it branches on the
 * request key, and as a Provider it returns the component's device configuration. As an
 * ActivityResultCallback, byte 0 handles the result of screen lock setup and other bytes the
 * result of credential preparation. Every path ends in enterRepairMode, another prompt, or a log
 * line.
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
import com.google.android.repairmode.DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;

import javax.inject.Provider;

public final class RepairModeIntroFragment$$ExternalSyntheticLambda7 implements ActivityResultCallback, FragmentResultListener, Provider {
    public Object f$0;
    public final byte $r8$classId;

    public RepairModeIntroFragment$$ExternalSyntheticLambda7(byte classId) {
        this.$r8$classId = classId;
    }

    @Override // androidx.fragment.app.FragmentResultListener
    public final void onFragmentResult(String requestKey, Bundle bundle) {
        RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) this.f$0;
        // Reboot-now confirms the restart dialog and enters repair mode, and choose-new-lock sends
        // the user back to lock setup. Any other key is ignored.
        if (requestKey.equals("dialog_action_reboot_now")) {
            repairModeIntroFragment.enterRepairMode();
        } else if (requestKey.equals("dialog_action_choose_new_lock")) {
            repairModeIntroFragment.mSetupScreenLockLauncher.launch(repairModeIntroFragment.mKeyguardUtils.createSetupLockScreenIntent());
        }
    }

    @Override // javax.inject.Provider
    public final Object get() {
        // Valid only when f$0 holds the Hilt component, as for the byte-3 instance built by the
        // fragment constructor.
        return ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) this.f$0).deviceConfig();
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        RepairModeIntroFragment repairModeIntroFragment = (RepairModeIntroFragment) this.f$0;
        ActivityResult activityResult = (ActivityResult) result;
        switch (this.$r8$classId) {
            case 0:
                // A pattern cannot be used in repair mode, so only a secure non-pattern lock counts
                KeyguardUtils keyguardUtils = repairModeIntroFragment.mKeyguardUtils;
                if (keyguardUtils.mContext.getSystemService(KeyguardManager.class).isDeviceSecure()
                        && new LockPatternUtils(keyguardUtils.mContext).getCredentialTypeForUser(
                                keyguardUtils.mContext.getUserId()) != LockPatternUtils.CREDENTIAL_TYPE_PATTERN) {
                    // A missing result intent counts as canceled. Without the
                    // wrote_repair_mode_credential flag, the user is asked again to prepare the
                    // credential.
                    Intent data = activityResult.data;
                    if (data != null) {
                        if (!data.getBooleanExtra("wrote_repair_mode_credential", false)) {
                            Log.e("RepairModeIntroFragment", "Failed to save the credential, prompt the user to enter it again");
                            repairModeIntroFragment.prepareRepairModeDeviceCredential();
                            return;
                        }
                        // The credential was saved, so confirming this dialog returns reboot-now
                        // and onFragmentResult calls enterRepairMode.
                        AlertDialogFragment.show(repairModeIntroFragment, R.string.restart_enter_repair_mode_title, R.string.restart_enter_repair_mode_message, R.string.restart_now, "dialog_action_reboot_now");
                        return;
                    }
                }
                Log.d("RepairModeIntroFragment", "Set up a screen lock for repair mode is canceled");
                return;
            default:
                // -1 is Activity.RESULT_OK. Any other code, such as a cancel, is only logged, and
                // the button state is left as it was.
                if (activityResult.resultCode == -1) {
                    repairModeIntroFragment.enterRepairMode();
                    return;
                } else {
                    Log.d("RepairModeIntroFragment", "Failed to prepare device credential for entering repair mode");
                    return;
                }
        }
    }
}
