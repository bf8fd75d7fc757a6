/*
 * Presents the repair mode introduction screen and carries the user from one button press to a
 * request to enter repair mode. A click first checks free space on the data partition against the
 * configured extra userdata size, and when space is short it reports a stats atom and switches to
 * a low-storage screen. It then makes sure a non-pattern screen lock exists, using two activity
 * result launchers and dialog result keys to move between lock setup and credential preparation.
 * Once a credential is ready, a background thread writes the device config file and asks the
 * repair mode client to enter repair mode, while mInProgress keeps the button disabled until that
 * request fails.
 */
package com.google.android.repairmode.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.UserManager;
import android.provider.DeviceConfig;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;

import com.android.internal.widget.LockPatternUtils;
import com.android.settingslib.widget.IllustrationPreference;
import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeApp_HiltComponents;
import com.google.android.repairmode.RepairModeClient;
import com.google.android.repairmode.RepairModeTracer;
import com.google.android.repairmode.gauth.AuthController;

import dagger.hilt.android.EntryPointAccessors;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.inject.Provider;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlSerializer;

/**
 * Preference screen whose bottom button, mButton1 from the base class, starts the flow; its
 * collaborators come from the application's Hilt component rather than from injection into the
 * fragment.
 */
public class RepairModeIntroFragment extends CollapsingToolbarBasePreferenceFragment {

    public static final String REPAIR_MODE_MORE_INFO_KEY = "repair_mode_more_info_key";

    private final RepairModeClient mRepairModeClient;
    /**
     * Looked up anew from the component on each get(), which writeDeviceConfig calls once per
     * write.
     */
    private final Provider<com.google.android.repairmode.DeviceConfig> mDeviceConfigProvider;
    /**
     * Main thread handler; button updates made from worker threads and future callbacks are posted
     * here.
     */
    private final Handler mHandler;
    private final KeyguardUtils mKeyguardUtils;
    private final UserManager mUserManager;
    private final AuthController mAuthController;
    private final RepairModeTracer mRepairModeTracer;
    /**
     * True from the moment entry is requested until enterRepairMode reports failure; every place
     * that sets mButton1's enabled state derives it from this flag.
     */
    private boolean mInProgress;
    /**
     * Result handler for the lock setup screen; launched from the click handler or from the
     * choose-new-lock dialog.
     */
    private ActivityResultLauncher<Intent> mSetupScreenLockLauncher;
    /**
     * Result handler for the credential confirmation screen started by
     * prepareRepairModeDeviceCredential.
     */
    private ActivityResultLauncher<Intent> mPrepareDeviceCredentialLauncher;

    public RepairModeIntroFragment() {
        // The fragment is built through its no-argument constructor, so dependencies are pulled
        // from the application's singleton component with EntryPointAccessors.
        Application app = ActivityThread.currentApplication();
        RepairModeApp_HiltComponents.SingletonC appComponent =
                EntryPointAccessors.fromApplication(app,
                        RepairModeApp_HiltComponents.SingletonC.class);
        Context context = appComponent.applicationContext();
        mKeyguardUtils = new KeyguardUtils(context);
        mRepairModeClient = appComponent.repairModeClient();
        mHandler = app.getMainThreadHandler();
        // A method reference rather than a stored instance, so each get() asks the component
        // again.
        mDeviceConfigProvider = appComponent::deviceConfig;
        mUserManager = appComponent.userManager();
        AccountManager accountManager = appComponent.accountManager();
        mAuthController = new AuthController();
        mRepairModeTracer = appComponent.repairModeTracer();
    }


    @Override
    public void onCreatePreferences() {
        addPreferencesFromResource(R.xml.repair_mode_intro_preference);
        final Preference preference = findPreference(REPAIR_MODE_MORE_INFO_KEY);
        if (preference != null) {
            // Reads the extra userdata size from the repair_mode namespace with a default of 2;
            // for 2 the shift pair gives (2 << 30) >> 30 = 2, so the title shows 2.
            final int extraDataSizeInGb =
                    (int) (DeviceConfig.getLong("repair_mode",
                            "userdata_size_gb", 2L) << 30 >> 30);
            preference.setTitle(getContext().getString(R.string.repair_mode_more_info,
                    extraDataSizeInGb));
        }

        IllustrationPreference illustrationPreference =
                (IllustrationPreference) findPreference("repair_mode_illustration_key");
        // Switches to the expressive animation only when that theme is active and the preference
        // is not already using it; notifyChanged makes the preference rebind so the new resource
        // is drawn.
        if (illustrationPreference != null
                && SettingsThemeHelper.isExpressiveTheme(getContext())
                && R.raw.lottie_repair_mode_expressive
                != illustrationPreference.mImageResId) {
            illustrationPreference.mImageResId = R.raw.lottie_repair_mode_expressive;
            illustrationPreference.notifyChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the DISALLOW_SAFE_BOOT restriction is set the screen closes, and returning here
        // also skips registering the launchers and listeners below.
        if (mUserManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT)) {
            getActivity().finish();
            return;
        }
        // Launchers are registered in onCreate because AndroidX requires registerForActivityResult
        // before the fragment is started.
        mSetupScreenLockLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // A pattern cannot be used for repair mode, so it counts as not set up
                    if (!mKeyguardUtils.mContext.getSystemService(KeyguardManager.class)
                            .isDeviceSecure()
                            || new LockPatternUtils(mKeyguardUtils.mContext)
                            .getCredentialTypeForUser(mKeyguardUtils.mContext.getUserId())
                            == LockPatternUtils.CREDENTIAL_TYPE_PATTERN
                            || result.getData() == null) {
                        Log.d("RepairModeIntroFragment",
                                "Set up a screen lock for repair mode is canceled");
                        return;
                    }
                    // The setup screen reports through this extra whether it also stored the
                    // repair mode credential; if it did not, the user is sent to confirm the
                    // credential instead of being asked to reboot.
                    if (!result.getData().getBooleanExtra(
                            "wrote_repair_mode_credential", false)) {
                        Log.e("RepairModeIntroFragment",
                                "Failed to save the credential, prompt the user to "
                                        + "enter it again");
                        prepareRepairModeDeviceCredential();
                        return;
                    }
                    // The reboot dialog answers under dialog_action_reboot_now, which the first
                    // fragment result listener below turns into the entry request.
                    AlertDialogFragment.show(this,
                            R.string.restart_enter_repair_mode_title,
                            R.string.restart_enter_repair_mode_message,
                            R.string.restart_now,
                            "dialog_action_reboot_now");
                });
        mPrepareDeviceCredentialLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Anything but RESULT_OK, such as the user backing out, leaves mInProgress
                    // untouched and the button enabled.
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        Log.d("RepairModeIntroFragment",
                                "Failed to prepare device credential for entering repair mode");
                        return;
                    }
                    // The flag is set before the worker starts, and the button disable is posted
                    // to the main handler.
                    mInProgress = true;
                    mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                    // Writing the config file and calling the client run off the main thread, and
                    // the config is written before enterRepairMode is called.
                    Thread thread = new Thread(() -> {
                        writeDeviceConfig();
                        mRepairModeClient.enterRepairMode().thenAccept(success -> {
                            // A true result returns without touching the UI and leaves the button
                            // disabled; null or false clears the flag and re-enables the button,
                            // posted because the callback may run off the main thread.
                            if (success != null && success) {
                                return;
                            }
                            mInProgress = false;
                            mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                        });
                    });
                    thread.start();
                });
        // Results delivered here carry the key this listener was registered with, so only the
        // reboot branch matches; it repeats the same start-entry sequence as the credential
        // launcher.
        getParentFragmentManager().setFragmentResultListener(
                "dialog_action_reboot_now", this,
                (requestKey, bundle) -> {
                    if (requestKey.equals("dialog_action_reboot_now")) {
                        mInProgress = true;
                        mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                        Thread thread = new Thread(() -> {
                            writeDeviceConfig();
                            mRepairModeClient.enterRepairMode().thenAccept(success -> {
                                if (success != null && success) {
                                    return;
                                }
                                mInProgress = false;
                                mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                            });
                        });
                        thread.start();
                    } else if (requestKey.equals("dialog_action_choose_new_lock")) {
                        mSetupScreenLockLauncher.launch(
                                mKeyguardUtils.createSetupLockScreenIntent());
                    }
                });
        // Registered for the choose-new-lock key, so its second branch is the one that matches and
        // opens lock setup, whose result lands in mSetupScreenLockLauncher.
        getParentFragmentManager().setFragmentResultListener(
                "dialog_action_choose_new_lock", this,
                (requestKey, bundle) -> {
                    if (requestKey.equals("dialog_action_reboot_now")) {
                        mInProgress = true;
                        mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                        Thread thread = new Thread(() -> {
                            writeDeviceConfig();
                            mRepairModeClient.enterRepairMode().thenAccept(success -> {
                                if (success != null && success) {
                                    return;
                                }
                                mInProgress = false;
                                mHandler.post(() -> mButton1.setEnabled(!mInProgress));
                            });
                        });
                        thread.start();
                    } else if (requestKey.equals("dialog_action_choose_new_lock")) {
                        mSetupScreenLockLauncher.launch(
                                mKeyguardUtils.createSetupLockScreenIntent());
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButton1.setText(R.string.enter_repair_mode);
        mButton1.setOnClickListener((View v) -> {
            // Compares usable data space with the extra size in bytes: the default 2 shifted left
            // by 30 is 2,147,483,648 bytes.
            if (!hasEnoughSpaceForExtraDisk(
                    DeviceConfig.getLong("repair_mode",
                            "userdata_size_gb", 2L) << 30)) {
                // Report the usable space in MB
                VendorAtom atom = mRepairModeTracer.mAtom;
                // The tracer's shared atom is refilled with a single value before each report.
                atom.values = new VendorAtomValue[1];
                atom.atomId = 105081;
                // Shifting right by 20 turns bytes into MB, e.g. 1,610,612,736 bytes gives 1536.
                atom.values[0] = VendorAtomValue.longValue(getUsableDataSpace() >> 20);
                mRepairModeTracer.mAtomStatsReporter.reportAtom(atom);
                // The back stack entry lets the user return from the low-storage page to this
                // screen.
                getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, new LowStorageFragment())
                        .addToBackStack(null)
                        .commit();
                return;
            }
            // With no secure lock yet, the user is sent to lock setup, whose result handler
            // continues the flow.
            if (!mKeyguardUtils.mContext.getSystemService(KeyguardManager.class)
                    .isDeviceSecure()) {
                mSetupScreenLockLauncher.launch(mKeyguardUtils.createSetupLockScreenIntent());
                return;
            } else if (new LockPatternUtils(mKeyguardUtils.mContext)
                    .getCredentialTypeForUser(mKeyguardUtils.mContext.getUserId())
                    == LockPatternUtils.CREDENTIAL_TYPE_PATTERN) {
                // Users with a pattern are asked to pick another lock type, and the dialog's
                // answer arrives under dialog_action_choose_new_lock.
                AlertDialogFragment.show(this,
                        0,
                        R.string.choose_new_screen_lock_dialog_message,
                        R.string.choose_new_lock,
                        "dialog_action_choose_new_lock");
                return;
            }
            // Only a device with a secure, non-pattern lock reaches credential preparation from a
            // click.
            prepareRepairModeDeviceCredential();
        });
        // Restores the disabled state when the view is recreated while an entry request is
        // pending.
        mButton1.setEnabled(!mInProgress);
    }

    public void prepareRepairModeDeviceCredential() {
        ActivityResultLauncher<Intent> launcher = mPrepareDeviceCredentialLauncher;
        String title = getContext().getString(R.string.enter_repair_mode);
        // The current credential type is read here so the confirmation screen can be told which
        // kind to ask for.
        int credentialType = new LockPatternUtils(mKeyguardUtils.mContext)
                .getCredentialTypeForUser(mKeyguardUtils.mContext.getUserId());
        // The description names the kind of credential the user has to confirm
        int descriptionResId;
        switch (credentialType) {
            case LockPatternUtils.CREDENTIAL_TYPE_PATTERN:
                descriptionResId = R.string.enter_repair_mode_confirm_your_pattern;
                break;
            case LockPatternUtils.CREDENTIAL_TYPE_PIN:
                descriptionResId = R.string.enter_repair_mode_confirm_your_pin;
                break;
            case LockPatternUtils.CREDENTIAL_TYPE_PASSWORD:
                descriptionResId = R.string.enter_repair_mode_confirm_your_password;
                break;
            // Any other type, such as no credential, maps to 0 and then to an empty description.
            default:
                descriptionResId = 0;
                break;
        }
        String description = descriptionResId == 0 ? "" : getContext().getString(descriptionResId);
        Intent intent = new Intent("android.app.action.PREPARE_REPAIR_MODE_DEVICE_CREDENTIAL");
        intent.putExtra("android.app.extra.TITLE", title);
        intent.putExtra("android.app.extra.DESCRIPTION", description);
        // Pins the intent to the package KeyguardUtils picks for it, so the action resolves there.
        intent.setPackage(mKeyguardUtils.getSettingsPackageForIntent(intent));
        // The result returns to mPrepareDeviceCredentialLauncher, which starts entry on RESULT_OK.
        launcher.launch(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the button after returning from another activity, such as the lock or
        // credential screens.
        mButton1.setEnabled(!mInProgress);
    }

    public void writeDeviceConfig() {
        // Fetches the config from the provider and sets its locale to the current default before
        // serializing it.
        com.google.android.repairmode.DeviceConfig deviceConfig = mDeviceConfigProvider.get();
        deviceConfig.mLocale = Locale.getDefault();
        // Locking on the file object keeps concurrent writers of this config from interleaving.
        synchronized (deviceConfig.mFile) {
            FileOutputStream stream = null;
            try {
                stream = deviceConfig.mFile.startWrite();
                // Binary XML: the document is begun, filled by serializeDeviceConfig, ended, then
                // committed with finishWrite.
                XmlSerializer serializer = Xml.newBinarySerializer();
                serializer.setOutput(stream, StandardCharsets.UTF_8.name());
                serializer.startDocument(null, Boolean.TRUE);
                deviceConfig.serializeDeviceConfig(serializer);
                serializer.endDocument();
                deviceConfig.mFile.finishWrite(stream);
            } catch (Exception e) {
                Log.w("RepairModeDeviceConfig", "Failed to write " + deviceConfig.mFile
                        + " (" + e.getMessage() + ")");
                deviceConfig.mFile.failWrite(stream);
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }
    }

    // Keeps a 300 MB margin on top of the extra userdata size
    private boolean hasEnoughSpaceForExtraDisk(long extraDataSize) {
        // Default case: 2,147,483,648 + 314,572,800 = 2,462,056,448 bytes, and usable space must
        // be strictly greater.
        return getUsableDataSpace() > extraDataSize + 314572800L;
    }

    private long getUsableDataSpace() {
        // Usable space in bytes on the filesystem holding the data directory, as
        // File.getUsableSpace reports it.
        return Environment.getDataDirectory().getUsableSpace();
    }
}
