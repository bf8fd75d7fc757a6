package com.google.android.repairmode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class KeyguardUtils {
   public Context mContext;

   /**
    * Returns the first system-only activity resolving the intent, or the default settings package
    * when none match.
    */
   public final String getSettingsPackageForIntent(Intent intent) {
      // 1048576: PackageManager.MATCH_SYSTEM_ONLY
      List<ResolveInfo> activities = this.mContext.getPackageManager().queryIntentActivities(intent, 1048576);
      String packageName;
      if (!activities.isEmpty()) {
         packageName = activities.get(0).activityInfo.packageName;
      } else {
         packageName = "com.android.settings";
      }

      return packageName;
   }

   public final Intent createSetupLockScreenIntent() {
      // The relative name resolves to com.android.settings.password.ChooseLockGeneric.
      ComponentName component = ComponentName.createRelative("com.android.settings", ".password.ChooseLockGeneric");
      Intent intent = new Intent();
      intent.setComponent(component);
      // Targets the lock screen of this context's user.
      intent.putExtra("android.intent.extra.USER_ID", this.mContext.getUserId());
      intent.putExtra("request_write_repair_mode_pw", true);
      intent.putExtra("hide_insecure_options", true);
      intent.putExtra("requested_min_complexity", 196608);
      return intent;
   }
}
