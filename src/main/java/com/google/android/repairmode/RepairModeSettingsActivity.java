/*
 * Picks and shows the repair-mode settings screen, and re-runs initialization on resume when
 * needed. onCreate applies the theme and inflates the layout. If no fragment is in main_content
 * yet, it asks the application-scoped RepairModeClient from the Hilt singleton component whether
 * the device is in repair mode, then adds the exit fragment if so and the intro fragment
 * otherwise. onResume cancels notification id 2 and reads a boolean system property whose key
 * comes from the client's injector, calling RepairModeInit.initialize when that property is false
 * or unset.
 */
package com.google.android.repairmode;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.repairmode.ui.CollapsingToolbarBasePreferenceFragment;
import com.google.android.repairmode.ui.RepairModeExitFragment;
import com.google.android.repairmode.ui.RepairModeIntroFragment;

import dagger.hilt.android.EntryPointAccessors;

/**
 * Settings screen of repair mode: the intro screen outside repair mode, the exit screen in it.
 */
public class RepairModeSettingsActivity extends FragmentActivity {

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (SettingsThemeHelper.isExpressiveTheme(this)) {
      // The theme is set before setContentView so the layout inflates with it.
      setTheme(R.style.RepairModeMainTheme_Expressive);
    }
    setContentView(R.layout.main_content_layout);
    // After recreation the fragment manager restores the earlier fragment, so adding another here
    // would stack a second one.
    if (getSupportFragmentManager().findFragmentById(R.id.main_content) == null) {
      CollapsingToolbarBasePreferenceFragment fragment;
      RepairModeClient client = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) EntryPointAccessors.fromApplication(this, RepairModeApp_HiltComponents.SingletonC.class)).repairModeClient();
      if (client.isInRepairMode()) {
        fragment = new RepairModeExitFragment();
      } else {
        fragment = new RepairModeIntroFragment();
      }
      // Runs the add synchronously without a back-stack entry.
      getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commitNow();
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The toolbar up button acts like back, and the call still falls through to super, returning
      // its result.
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onResume() {
    super.onResume();

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.cancel(2);

    // Check if init was completed. If not, re-runs the flow.
    RepairModeClient repairModeClient = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) EntryPointAccessors.fromApplication(this, RepairModeApp_HiltComponents.SingletonC.class)).repairModeClient();
    // The default of false makes a missing property count as not completed, so initialization
    // runs.
    boolean isInitCompleted = SystemProperties.getBoolean(repairModeClient.mInjector.mInitCompletedKey, false);
    if (!isInitCompleted) {
      Log.i("RepairMode", "RepairModeSettingsActivity: Init not completed, do it now");
      RepairModeInit.initialize(this, repairModeClient);
    }
  }
}
