/*
 * Responds to locale changes while the device is in repair mode by refreshing user-visible text in
 * the new language. It reposts the repair mode notification with id 1. When this package is device
 * owner, it also resets the admin organization name from the app name string. For other actions,
 * or outside repair mode, it does nothing.
 */
package com.google.android.repairmode;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dagger.hilt.android.EntryPointAccessors;

public class LocaleChangedReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if ("android.intent.action.LOCALE_CHANGED".equals(intent.getAction())) {
         Log.d("RepairMode", "Locale changed");
         RepairModeClient client = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl)EntryPointAccessors.fromApplication(context, RepairModeApp_HiltComponents.SingletonC.class)).repairModeClient();
         if (client.isInRepairMode()) {
            // Rebuild the notification and organization name in the new language.
            NotificationUtils.prepareNotification(context, 2);
            // Notifying with an id already in use replaces that notification instead of adding a
            // second one.
            Notification notification = NotificationUtils.buildNotification(context);
            context.getSystemService(NotificationManager.class).notify(1, notification);
            DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
            // The admin component is BootCompletedReceiver, this app's DeviceAdminReceiver.
            ComponentName admin = new ComponentName(context, BootCompletedReceiver.class);
            try {
               // The name is changed only when this package is the current device owner. Any
               // exception is logged and not rethrown, so the broadcast still completes normally.
               if (admin.getPackageName().equals(devicePolicyManager.getDeviceOwner())) {
                  devicePolicyManager.setOrganizationName(admin, context.getString(R.string.app_name));
               }
            } catch (Exception e) {
               Log.e("RepairMode", "Failed to update admin organization name", e);
            }
         }
      }

   }
}
