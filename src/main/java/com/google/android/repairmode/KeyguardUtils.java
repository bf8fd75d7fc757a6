/*
 * Holds helpers for lock-screen state and builds the Settings intents repair mode uses. One intent
 * confirms the repair mode credential on exit. The other opens lock selection so that a repair
 * mode password is written. The settings-package lookup and the lock-setup intent both read
 * mContext, so after the no-argument constructor mContext must be set before they are called.
 */
package com.google.android.repairmode;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public final class KeyguardUtils {
   public Context mContext;

   public KeyguardUtils() {
   }

   public KeyguardUtils(Context context) {
      this.mContext = context;
   }

   public final boolean isKeyguardSecure(Context context) {
      // Uses the passed context, not mContext, to ask KeyguardManager whether a secure lock is
      // set.
      return context.getSystemService(KeyguardManager.class).isKeyguardSecure();
   }

   /**
    * Builds the intent that confirms the repair mode device credential, the counterpart of the
    * prepare intent used on entry. Returns null when no activity handles it.
    */
   public final Intent createConfirmDeviceCredentialIntent(FragmentActivity activity) {
      Intent intent = new Intent("android.app.action.CONFIRM_REPAIR_MODE_DEVICE_CREDENTIAL");
      intent.putExtra("android.app.extra.TITLE", activity.getString(R.string.exit_repair_mode));
      intent.putExtra("android.app.extra.DESCRIPTION",
            activity.getString(R.string.exit_repair_mode_confirm_credential));
      // The package is set before resolving, so only an activity in the chosen settings package
      // can handle the intent.
      intent.setPackage(getSettingsPackageForIntent(intent));
      return intent.resolveActivity(activity.getPackageManager()) == null ? null : intent;
   }

   public final String getSettingsPackageForIntent(Intent intent) {
      // 1048576: PackageManager.MATCH_SYSTEM_ONLY
      List<ResolveInfo> activities = this.mContext.getPackageManager().queryIntentActivities(intent, 1048576);
      String packageName;
      // The first system-only match wins. When there is none, it falls back to
      // com.android.settings, so a package name is always returned.
      if (!activities.isEmpty()) {
         packageName = activities.get(0).activityInfo.packageName;
      } else {
         packageName = "com.android.settings";
      }

      return packageName;
   }

   public final Intent createSetupLockScreenIntent() {
      // Names ChooseLockGeneric inside com.android.settings directly, without the system-package
      // lookup the confirm intent uses.
      ComponentName component = ComponentName.createRelative("com.android.settings", ".password.ChooseLockGeneric");
      Intent intent = new Intent();
      intent.setComponent(component);
      intent.putExtra("android.intent.extra.USER_ID", this.mContext.getUserId());
      // These extras ask Settings to write the repair mode password for the current user, to hide
      // insecure lock options and to require at least medium password complexity.
      intent.putExtra("request_write_repair_mode_pw", true);
      intent.putExtra("hide_insecure_options", true);
      intent.putExtra("requested_min_complexity",
              DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
      return intent;
   }
}
