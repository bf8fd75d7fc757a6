/*
 * Acts as either a provider or an activity-result callback, depending on the target it was built
 * with. As a provider it fetches the exit log from the singleton component; as a callback it
 * handles the device credential result for leaving repair mode. Each role casts target to its own
 * type, so an instance works only in the role matching its target.
 */
package com.google.android.repairmode.ui;

import android.app.Activity;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.repairmode.AtomEnum;
import com.google.android.repairmode.DaggerRepairModeApp_HiltComponents_SingletonC;
import com.google.android.repairmode.RepairModeExitLog;

import javax.inject.Provider;

public final class RepairModeExitHelper implements Provider, ActivityResultCallback {
    public final int classId;
    public final Object target;

    public RepairModeExitHelper(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public Object get() {
        // Only class ids other than 0 produce a value.
        switch (classId) {
            case 0:
                throw null;
            default:
                return ((DaggerRepairModeApp_HiltComponents_SingletonC.SingletonCImpl) target)
                        .repairModeExitLogProvider.get();
        }
    }

    @Override
    public void onActivityResult(Object result) {
        RepairModeExitFragment fragment = (RepairModeExitFragment) target;
        ActivityResult activityResult = (ActivityResult) result;
        switch (activityResult.getResultCode()) {
            case Activity.RESULT_OK:
                // On success the exit button refresh is posted, and the screen-lock exit method is
                // written out before the client is asked to exit.
                fragment.mInProgress = true;
                fragment.mHandler.post(fragment::updateExitButton);
                RepairModeExitLog exitLog = (RepairModeExitLog) fragment.mExitLogProvider.get();
                exitLog.mExitMethod = AtomEnum.ExitMethod.SCREEN_LOCK;
                exitLog.writeToXml();
                fragment.mRepairModeClient.exit(true);
                break;
            // This code ends the flow silently, unlike other failures.
            case Activity.RESULT_FIRST_USER:
                break;
            default:
                Log.d(
                        "RepairModeExitFragment",
                        "Failed to confirm repair mode device credential"
                                + " for exiting repair mode");
        }
    }
}
