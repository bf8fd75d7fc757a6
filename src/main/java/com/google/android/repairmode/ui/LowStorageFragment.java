/*
 * Screen shown while free space on the data partition is too small for repair mode, with a footer
 * button whose label depends on whether the user has more than one profile. The required size is
 * the repair_mode device config value userdata_size_gb, default 2, used both in the description
 * text and in onResume. onResume leaves the screen by popping the back stack once enough space is
 * free.
 */
package com.google.android.repairmode.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.DeviceConfig;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.google.android.repairmode.R;

/**
 * Class for fragment shown when free storage is not sufficient for repair mode.
 * The user can delete data or increase the free storage here.
 */
public class LowStorageFragment extends CollapsingToolbarBasePreferenceFragment {

    public static final String LOW_STORAGE_DESCRIPTION_KEY = "low_storage_description_key";
    public static final String ACTION_SETTINGS_STORAGE =
            "android.settings.INTERNAL_STORAGE_SETTINGS";

    @Override
    public final void onCreatePreferences() {
        addPreferencesFromResource(R.xml.low_storage_preference);

        Preference descriptionPreference = findPreference(LOW_STORAGE_DESCRIPTION_KEY);
        if (descriptionPreference != null) {
            // Users with a profile get a different message; the size in gigabytes, default 2,
            // fills the string's format argument.
            int resId = hasProfileUser() ?
                    R.string.repair_mode_not_allowed_low_storage_profile_user :
                    R.string.repair_mode_not_allowed_low_storage;
            descriptionPreference.setTitle(getContext().getString(resId,
                    (int) (DeviceConfig.getLong("repair_mode", "userdata_size_gb", 2L)
                            << 30 >> 30)));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Leave once the free space covers the user data size plus a 300 MiB margin.
        if (Environment.getDataDirectory().getUsableSpace()
                > (DeviceConfig.getLong("repair_mode", "userdata_size_gb", 2L) << 30)
                        + 314572800L) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int resId = hasProfileUser() ? R.string.button_label_go_to_storage_settings :
                R.string.button_label_go_to_files;
        mButton1.setText(resId);
        mButton1.setOnClickListener(
                new com.google.android.repairmode.ui.LowStorageClickListener(this));
        String title = getContext().getString(R.string.free_up_storage_title);
        mCollapsingToolbar.mCollapsingToolbarLayout.setTitle(title);
    }

    public final boolean hasProfileUser() {
        // The profile list includes the current user, so a size above 1 means at least one other
        // profile exists.
        return getContext().getSystemService(UserManager.class).getUserProfiles().size() > 1;
    }

    /**
     * The settings action is started without resolving it first; the manage-storage action is
     * started only when some activity can handle it, and otherwise the click does nothing.
     */
    private static class LowStorageClickListener implements View.OnClickListener {
        private final LowStorageFragment mFragment;

        LowStorageClickListener(LowStorageFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // Picks the same screen the button label names: storage settings when a profile
            // exists, otherwise the manage-storage screen.
            String action = mFragment.hasProfileUser() ?
                    ACTION_SETTINGS_STORAGE : StorageManager.ACTION_MANAGE_STORAGE;
            Intent intent = new Intent(action);
            if (intent.resolveActivity(context.getPackageManager()) != null
                    || action.equals(ACTION_SETTINGS_STORAGE)) {
                context.startActivity(intent);
            }
        }
    }
}
