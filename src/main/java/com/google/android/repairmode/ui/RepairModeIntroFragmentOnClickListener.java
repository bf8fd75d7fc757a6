/*
 * Handles the intro screen's start click. When the data partition has room for the configured
 * repair-mode userdata plus headroom, it routes by lock state to screen-lock setup, a
 * choose-new-lock dialog, or credential preparation. When space is short, it reports a stats atom
 * with the free space and replaces the main content with LowStorageFragment.
 */
package com.google.android.repairmode.ui;

import android.app.KeyguardManager;
import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Environment;
import android.provider.DeviceConfig;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.internal.widget.LockPatternUtils;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeTracer;

public final class RepairModeIntroFragmentOnClickListener implements View.OnClickListener {
    public final RepairModeIntroFragment fragment;

    public RepairModeIntroFragmentOnClickListener(RepairModeIntroFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RepairModeIntroFragment fragment = this.fragment;
        // The userdata size is configured in GiB, plus 300 MiB of headroom
        if (Environment.getDataDirectory().getUsableSpace()
                > (DeviceConfig.getLong("repair_mode", "userdata_size_gb", 2L) << 30) + 314572800L) {
            KeyguardUtils keyguardUtils = fragment.mKeyguardUtils;
            // An insecure device has no credential to reuse, so it is sent to screen-lock setup
            // first.
            if (!keyguardUtils.mContext.getSystemService(KeyguardManager.class).isDeviceSecure()) {
                fragment.mSetupScreenLockLauncher.launch(
                        fragment.mKeyguardUtils.createSetupLockScreenIntent());
            } else if (new LockPatternUtils(keyguardUtils.mContext)
                    .getCredentialTypeForUser(keyguardUtils.mContext.getUserId()) == 1) {
                // A pattern lock has to be replaced by a new screen lock first
                AlertDialogFragment.show(fragment, 0,
                        R.string.choose_new_screen_lock_dialog_message, R.string.choose_new_lock,
                        "dialog_action_choose_new_lock");
            } else {
                fragment.prepareRepairModeDeviceCredential();
            }
        } else {
            RepairModeTracer repairModeTracer = fragment.mRepairModeTracer;
            VendorAtom atom = repairModeTracer.mAtom;
            // The tracer's shared atom is reset to a single value before every report, so earlier
            // values are not carried over.
            atom.values = new VendorAtomValue[1];
            atom.atomId = 105081;
            // Free space reported in MiB
            atom.values[0] = new VendorAtomValue(1,
                    Long.valueOf(Environment.getDataDirectory().getUsableSpace() >> 20));
            repairModeTracer.mAtomStatsReporter.reportAtom(atom);
            FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
            FragmentTransaction beginTransaction = parentFragmentManager.beginTransaction();
            beginTransaction.replace(R.id.main_content, new LowStorageFragment());
            // Added to the back stack so Back pops LowStorageFragment and restores the intro
            // screen.
            beginTransaction.addToBackStack(null);
            beginTransaction.commit();
        }
    }
}
