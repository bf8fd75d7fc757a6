/*
 * Supplier that sets up a fresh dynamic system installation named "repairmode.lock" and creates a
 * userdata partition in it. It tries sizes from the task's maximum down to its minimum, one
 * gigabyte at a time, until a partition is both created and closed. get() returns a Boolean saying
 * whether any size succeeded, and the installation is finished either way.
 */
package com.google.android.repairmode;

import android.util.Log;
import android.util.Pair;

import java.util.function.Supplier;

public final class InstallationTask$Installer implements Supplier {
   public InstallationTask task;

   @Override
   public final Object get() {
      InstallationTask installationTask = this.task;
      // Any earlier dynamic system is removed before a new installation is started.
      installationTask.mDynSystem.remove();
      installationTask.mDynSystem.startInstallation("repairmode.lock");
      long sizeGB = installationTask.mMaxUserdataSizeGB;
      boolean installed = false;
      // Try decreasing userdata sizes until one fits.
      for (; sizeGB >= installationTask.mMinUserdataSizeGB; sizeGB -= 1L) {
         Log.d("RepairMode", "Installing userdata partition, size(GB)=" + sizeGB);
         // Sizes are in gigabytes and are shifted left by 30 to get bytes; for example, 4 becomes
         // 4294967296.
         Pair pair = installationTask.mDynSystem.createPartition("userdata", sizeGB << 30, false);
         Integer status = (Integer)pair.first;
         // A null second element means the partition was not created. Status 2 or 3 is logged as
         // insufficient free space, and any other status as a general failure; the loop then moves
         // on to the next smaller size.
         if (pair.second == null) {
            if (status.intValue() != 2 && status.intValue() != 3) {
               Log.e("RepairMode", "Failed to start installation with requested size(GB)=" + sizeGB);
            } else {
               Log.e("RepairMode", "Failed to create userdata partition: storage media has insufficient free space");
            }
            installed = false;
         } else if (installationTask.mDynSystem.closePartition()) {
            installed = true;
         } else {
            Log.e("RepairMode", "Failed to complete partition installation=userdata");
            installed = false;
         }
         if (installed) {
            break;
         }
      }
      // This is called even when every size failed. If the maximum is below the minimum, the loop
      // never runs and false is returned.
      installationTask.mDynSystem.finishInstallation();
      return installed;
   }
}
