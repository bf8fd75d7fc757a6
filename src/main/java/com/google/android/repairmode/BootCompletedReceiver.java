/*
 * Runs repair mode initialization after boot, guarded by a system property that records whether
 * init has completed. Both locked boot and full boot completion are handled. Whichever broadcast
 * arrives while the flag is unset starts RepairModeInit.initialize. Full boot runs it again only
 * if the flag is still unset.
 */
package com.google.android.repairmode;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import dagger.hilt.android.EntryPointAccessors;

public class BootCompletedReceiver extends DeviceAdminReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The client and its injector come from the application's Hilt singleton component. The
      // injector supplies the property key checked below.
      RepairModeClient client = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl)EntryPointAccessors.fromApplication(context, RepairModeApp_HiltComponents.SingletonC.class)).repairModeClient();
      RepairModeClient$Injector injector = client.mInjector;
      if ("android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)) {
         // The default is false, so a missing property counts as not yet initialized.
         if (!SystemProperties.getBoolean(injector.mInitCompletedKey, false)) {
            RepairModeInit.initialize(context, client);
         }
      } else if ("android.intent.action.BOOT_COMPLETED".equals(action) && !SystemProperties.getBoolean(injector.mInitCompletedKey, false)) {
         Log.i("RepairMode", "BootCompletedReceiver: Init not completed, do it now");
         RepairModeInit.initialize(context, client);
      }

   }
}
