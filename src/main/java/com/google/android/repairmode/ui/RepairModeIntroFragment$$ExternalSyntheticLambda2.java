/*
 * A BiFunction that handles a future's result and error pair for RepairModeIntroFragment, with the
 * constructor's byte choosing the branch. Byte 0 handles the outcome of entering repair mode and
 * resets progress unless the result is Boolean.TRUE with no error. Any other byte handles a
 * storage check and then sends the user on: to the low-storage page, screen lock setup, credential
 * preparation, or a dialog asking for a non-pattern lock. Both branches leave the view alone when
 * the fragment is detached or has no view.
 */
package com.google.android.repairmode.ui;

import android.app.KeyguardManager;
import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Environment;
import android.util.Log;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManagerImpl;

import com.android.internal.widget.LockPatternUtils;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;
import com.google.android.repairmode.R$id;
import com.google.android.repairmode.RepairModeTracer;

import java.util.function.BiFunction;

import okio.Buffer$$ExternalSyntheticBUOutline0;

public final class RepairModeIntroFragment$$ExternalSyntheticLambda2 implements BiFunction {
    public RepairModeIntroFragment f$0;
    public final byte $r8$classId;

    public RepairModeIntroFragment$$ExternalSyntheticLambda2(byte classId) {
        this.$r8$classId = classId;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object result, Object error) {
        RepairModeIntroFragment repairModeIntroFragment = this.f$0;
        Boolean success = (Boolean) result;
        Throwable throwable = (Throwable) error;
        switch (this.$r8$classId) {
            case 0:
                // Success needs no error and exactly Boolean.TRUE, so a false or null result falls
                // through to the reset.
                if (throwable == null) {
                    if (Boolean.TRUE.equals(success)) {
                        return null;
                    }
                }
                if (!repairModeIntroFragment.isAdded() || repairModeIntroFragment.mView == null) {
                    repairModeIntroFragment.mInProgress = false;
                    return null;
                }
                repairModeIntroFragment.setInProgress$1(false);
                return null;
            default:
                // Progress is cleared first on every outcome, so the button works again once the
                // user comes back from any of the pages below.
                if (!repairModeIntroFragment.isAdded() || repairModeIntroFragment.mView == null) {
                    repairModeIntroFragment.mInProgress = false;
                } else {
                    repairModeIntroFragment.setInProgress$1(false);
                    if (throwable != null) {
                        Log.e("RepairModeIntroFragment", "Failed to check storage space", throwable);
                    } else if (repairModeIntroFragment.mState >= 7) {
                        KeyguardUtils keyguardUtils = repairModeIntroFragment.mKeyguardUtils;
                        // A result other than Boolean.TRUE, including null, is treated as not
                        // enough space.
                        if (!Boolean.TRUE.equals(success)) {
                            // Report the usable space on /data in MB
                            RepairModeTracer repairModeTracer = repairModeIntroFragment.mRepairModeTracer;
                            VendorAtom vendorAtom = repairModeTracer.mAtom;
                            VendorAtomValue[] vendorAtomValues = new VendorAtomValue[1];
                            vendorAtom.values = vendorAtomValues;
                            vendorAtom.atomId = 105081;
                            // Shifting by 20 turns bytes into MB and truncates, so 5 GiB of usable
                            // space, 5368709120 bytes, is reported as 5120.
                            long usableSpaceMb = Environment.getDataDirectory().getUsableSpace() >> 20;
                            vendorAtomValues[0] = new VendorAtomValue(1, Long.valueOf(usableSpaceMb));
                            repairModeTracer.mAtomStatsReporter.reportAtom(vendorAtom);
                            // Show the low storage page on the back stack
                            FragmentManagerImpl parentFragmentManager =
                                    repairModeIntroFragment.getParentFragmentManager();
                            // Builds a transaction by hand that puts a new LowStorageFragment into
                            // main_content and adds it to the unnamed back stack, so Back returns
                            // to this screen.
                            BackStackRecord transaction = new BackStackRecord(parentFragmentManager);
                            int containerViewId = R$id.main_content;
                            LowStorageFragment lowStorageFragment = new LowStorageFragment();
                            if (containerViewId == 0) {
                                Buffer$$ExternalSyntheticBUOutline0.m("Must use non-zero containerViewId");
                            } else {
                                transaction.doAddOp(containerViewId, lowStorageFragment, null, 2);
                                if (!transaction.mAllowAddToBackStack) {
                                    Buffer$$ExternalSyntheticBUOutline0.m$1(
                                            "This FragmentTransaction is not allowed to be added to the back stack.");
                                } else {
                                    transaction.mAddToBackStack = true;
                                    transaction.mName = null;
                                    transaction.commitInternal(false, true);
                                }
                            }
                        } else if (!keyguardUtils.mContext.getSystemService(KeyguardManager.class).isDeviceSecure()) {
                            repairModeIntroFragment.mSetupScreenLockLauncher.launch(keyguardUtils.createSetupLockScreenIntent());
                        } else if (new LockPatternUtils(keyguardUtils.mContext).getCredentialTypeForUser(
                                keyguardUtils.mContext.getUserId()) != LockPatternUtils.CREDENTIAL_TYPE_PATTERN) {
                            // A secure lock that is not a pattern can be prepared for repair mode
                            // straight away.
                            repairModeIntroFragment.prepareRepairModeDeviceCredential();
                        } else {
                            // A pattern lock has to be replaced first. This dialog's request key
                            // makes onFragmentResult relaunch screen lock setup.
                            AlertDialogFragment.show(repairModeIntroFragment, 0, R.string.choose_new_screen_lock_dialog_message, R.string.choose_new_lock, "dialog_action_choose_new_lock");
                        }
                    }
                }
                return null;
        }
    }
}
