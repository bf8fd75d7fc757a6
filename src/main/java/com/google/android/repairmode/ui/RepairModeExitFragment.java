/*
 * Screen for leaving repair mode through a single footer button. A click checks whether the
 * keyguard is secure. If it is not, the fragment is handed to AuthController.authenticate, and
 * onAuthenticate acts on the outcome passed to it. If it is, a confirm-credential activity is
 * launched, and its result goes to the delegate registered in onCreate. Both success paths set
 * mInProgress, post a runnable that disables the button on the main thread, write an exit log
 * naming the method used, and ask RepairModeClient to exit.
 */
package com.google.android.repairmode.ui;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.settingslib.widget.IllustrationPreference;
import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.repairmode.AtomEnum$ExitMethod;
import com.google.android.repairmode.DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl;
import com.google.android.repairmode.KeyguardUtils;
import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeApp_HiltComponents;
import com.google.android.repairmode.RepairModeClient;
import com.google.android.repairmode.RepairModeExitLog;
import com.google.android.repairmode.gauth.AuthController;

import dagger.hilt.android.EntryPointAccessors;

import javax.inject.Provider;

/**
 * Class for fragment to exit repair mode, user can exit repair mode by confirming the
 * screen lock or by authenticating with their Google account.
 */
public class RepairModeExitFragment extends CollapsingToolbarBasePreferenceFragment {

    public final KeyguardUtils mKeyguardUtils;
    public final RepairModeClient mRepairModeClient;
    public final Handler mHandler;
    public final Provider<RepairModeExitLog> mExitLogProvider;
    public final Provider<?> mDeviceConfigProvider;
    public final AuthController mAuthController;
    /**
     * Only ever set to true, on a successful exit; onResume reads it to keep the button disabled.
     */
    public boolean mInProgress;
    public ActivityResultLauncher<Intent> mConfirmRepairModeDeviceCredentialLauncher;

    private static class ExitClickListener implements View.OnClickListener {

        private final RepairModeExitFragment mFragment;

        ExitClickListener(RepairModeExitFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(View v) {
            mFragment.exitRepairMode();
        }
    }

    /**
     * Posted to the main thread handler, so the button is disabled on the UI thread whichever
     * thread the success path runs on.
     */
    static class ExitRunnable implements Runnable {
        private final RepairModeExitFragment mFragment;

        ExitRunnable(RepairModeExitFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void run() {
            mFragment.mButton1.setEnabled(false);
        }
    }

    /**
     * Fragments need a public no-argument constructor, so dependencies are looked up here from the
     * application's Hilt singleton component, and KeyguardUtils receives the application context
     * directly.
     */
    public RepairModeExitFragment() {
        Application application = ActivityThread.currentApplication();
        DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl component =
                (DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl)
                        EntryPointAccessors.fromApplication(application, RepairModeApp_HiltComponents.SingletonC.class);
        mKeyguardUtils = new KeyguardUtils();
        mKeyguardUtils.mContext = component.applicationContext();
        mRepairModeClient = component.repairModeClient();
        mHandler = application.getMainThreadHandler();
        mDeviceConfigProvider = new RepairModeExitFragmentDelegate(component, 0);
        mAuthController = new AuthController();
        // With id 1, the delegate reads the exit log from the component's provider each time get
        // is called.
        mExitLogProvider = new RepairModeExitFragmentDelegate(component, 1);
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityResultContracts.StartActivityForResult contract =
                new ActivityResultContracts.StartActivityForResult();
        // Activity result launchers have to be registered before the fragment starts, so
        // registration happens in onCreate; the delegate wraps this fragment and handles the
        // credential result.
        mConfirmRepairModeDeviceCredentialLauncher = registerForActivityResult(
                contract,
                new RepairModeExitFragmentDelegate(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-enables the button on each resume unless an exit has begun, for example after
        // returning from the credential screen with success.
        mButton1.setEnabled(!mInProgress);
    }

    @Override
    public final void onCreatePreferences() {
        addPreferencesFromResource(R.xml.repair_mode_exit_preference);
        IllustrationPreference pref =
                findPreference("repair_mode_illustration_key");
        if (pref != null) {
            if (SettingsThemeHelper.isExpressiveTheme(getContext())) {
                int imageId = R.raw.lottie_repair_mode_expressive;
                // The illustration is swapped only for the expressive theme and only when it
                // differs, so notifyChanged is not called needlessly.
                if (imageId != pref.mImageResId) {
                    pref.mImageResId = imageId;
                    pref.notifyChanged();
                }
            }
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButton1.setText(R.string.exit_repair_mode);
        mButton1.setOnClickListener(new ExitClickListener(this));
    }

    void exitRepairMode() {
        // Without a secure lock screen there is no credential to confirm, so account
        // authentication is used instead. With one, a null confirm intent leaves the click without
        // effect.
        if (!mKeyguardUtils.isKeyguardSecure(getContext())) {
            mAuthController.authenticate(this);
        } else {
            Intent confirmIntent =
                mKeyguardUtils.createConfirmDeviceCredentialIntent(getActivity());
            if (confirmIntent != null) {
                mConfirmRepairModeDeviceCredentialLauncher.launch(confirmIntent);
            }
        }
    }

    /**
     * The throwable is logged with the outcome; a failure only logs, so mInProgress stays false
     * and the button stays usable.
     */
    public void onAuthenticate(boolean success, Throwable t) {
        Log.d("RepairModeExitFragment", "onAuthenticate() success=" + success, t);
        if (success) {
            // The flag is set before posting, so an onResume that runs before the posted runnable
            // also leaves the button disabled.
            mInProgress = true;
            mHandler.post(new ExitRunnable(this));
            RepairModeExitLog exitLog = mExitLogProvider.get();
            exitLog.mExitMethod = AtomEnum$ExitMethod.GAUTH;
            exitLog.writeToXml();
            mRepairModeClient.exit(true);
        }
    }
}
