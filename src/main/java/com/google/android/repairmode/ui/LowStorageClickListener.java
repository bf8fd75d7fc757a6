/*
 * Opens a storage management screen when clicked: the internal-storage settings page if the
 * fragment reports a profile user, otherwise the system manage-storage action.
 */
package com.google.android.repairmode.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.repairmode.NotificationUtils;

public final class LowStorageClickListener implements View.OnClickListener {
    public final LowStorageFragment fragment;

    public LowStorageClickListener(LowStorageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(@NonNull View view) {
        Intent intent =
                fragment.hasProfileUser()
                        ? new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                        : new Intent(StorageManager.ACTION_MANAGE_STORAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            fragment.getContext().startActivity(intent);
            // The insufficient-storage notification is posted only after a successful launch; if
            // no activity handles the intent, only a warning is logged.
            NotificationUtils.notifyInsufficientStorage(fragment.getContext());
        } catch (ActivityNotFoundException e) {
            Log.w("LowStorageFragment", "Failed to launch activity: " + e.getMessage());
        }
    }
}
