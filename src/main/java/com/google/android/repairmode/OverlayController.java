/*
 * A Runnable that enables a fabricated overlay for the current user. It first registers the
 * overlay when the overlay manager does not know it yet, and it sends the registration and the
 * enable as one transaction.
 */
package com.google.android.repairmode;

import android.content.Context;
import android.content.om.FabricatedOverlay;
import android.content.om.OverlayManager;
import android.content.om.OverlayManagerTransaction;
import android.util.Log;

public final class OverlayController implements Runnable {
    public Context mContext;
    public FabricatedOverlay mLongPressPowerKeyAssistantSetting;
    public OverlayManager mOverlayManager;

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing when the boolean resource with this id is false.
        if (!this.mContext.getResources().getBoolean(17891893)) {
            return;
        }
        try {
            OverlayManagerTransaction.Builder builder = new OverlayManagerTransaction.Builder();
            FabricatedOverlay fabricatedOverlay = this.mLongPressPowerKeyAssistantSetting;
            // The overlay is registered only when no overlay info exists, which avoids registering
            // it again on later runs; setEnabled is applied either way.
            if (this.mOverlayManager.getOverlayInfo(fabricatedOverlay.getIdentifier(),
                    this.mContext.getUser()) == null) {
                builder.registerFabricatedOverlay(this.mLongPressPowerKeyAssistantSetting);
            }
            builder.setEnabled(this.mLongPressPowerKeyAssistantSetting.getIdentifier(), true);
            this.mOverlayManager.commit(builder.build());
        } catch (Exception e) {
            Log.e("OverlayController", "Failed to apply overlay transaction for repair mode", e);
        }
    }
}
