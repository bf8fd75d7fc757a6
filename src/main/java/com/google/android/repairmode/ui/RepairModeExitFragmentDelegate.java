/*
 * One class serves two roles, chosen by the target it wraps and a small id. As a Provider it wraps
 * the Hilt singleton component, and with id 1 it supplies the exit log to RepairModeExitFragment.
 * As an activity result callback it wraps the exit fragment, handles the confirm-credential result
 * and exits repair mode on RESULT_OK. The target is stored as Object and cast for each role, so an
 * instance must only be used in the role that matches its target.
 */
package com.google.android.repairmode.ui;

import android.app.Activity;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.repairmode.AtomEnum$ExitMethod;
import com.google.android.repairmode.DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl;
import com.google.android.repairmode.RepairModeExitLog;

import javax.inject.Provider;

/**
 * Providers and the device credential result callback used by the repair mode exit fragment.
 */
public final class RepairModeExitFragmentDelegate implements Provider,
        ActivityResultCallback {
    private Object mTarget;
    private final byte mId;

    RepairModeExitFragmentDelegate(Object target, int id) {
        mTarget = target;
        mId = (byte) id;
    }

    /**
     * For the exit-log role, the value comes from the component's exit log provider on each call.
     */
    public final Object get() {
        switch (mId) {
            case 0:
                throw new NullPointerException();
            default:
                return ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) mTarget)
                        .repairModeExitLogProvider.get();
        }
    }

    @Override
    public final void onActivityResult(Object result) {
        RepairModeExitFragment fragment = (RepairModeExitFragment) mTarget;
        ActivityResult activityResult = (ActivityResult) result;
        // RESULT_OK follows the same steps as onAuthenticate but records the screen-lock method.
        // RESULT_FIRST_USER is ignored without a log, and any other code, including a cancel, is
        // logged as a failed confirmation.
        switch (activityResult.getResultCode()) {
            case Activity.RESULT_OK:
                fragment.mInProgress = true;
                fragment.mHandler.post(new RepairModeExitFragment.ExitRunnable(fragment));
                RepairModeExitLog exitLog = fragment.mExitLogProvider.get();
                exitLog.mExitMethod = AtomEnum$ExitMethod.SCREEN_LOCK;
                exitLog.writeToXml();
                fragment.mRepairModeClient.exit(true);
                break;
            case Activity.RESULT_FIRST_USER:
                break;
            default:
                Log.d("RepairModeExitFragment",
                    "Failed to confirm repair mode device credential for exiting repair mode");
                break;
        }
    }
}
