/*
 * Reacts to the named search package being disabled. onDisabled builds an OverlayController that
 * carries a fabricated overlay setting config_longPressOnPowerForAssistantSettingAvailable to
 * false. It starts the controller on a new thread, then writes a global setting on the caller's
 * thread.
 */
package com.google.android.repairmode;

import android.content.Context;
import android.content.om.FabricatedOverlay;
import android.content.om.OverlayManager;
import android.provider.Settings;
import android.util.TypedValue;

import java.lang.invoke.VarHandle;

public final class DisablingPackageController$DisablingGoogleSearch
implements DisablingPackageController$DisablingPackage {
    @Override
    public final void onDisabled(Context context) {
        OverlayController overlayController = new OverlayController();
        overlayController.mContext = context;
        // The controller needs the context and the overlay manager before it is started below.
        overlayController.mOverlayManager = context.getSystemService(OverlayManager.class);
        // Boolean resource (type 18) set to false
        FabricatedOverlay overlay = new FabricatedOverlay.Builder(context.getPackageName(),
                "long_press_power_key_assistant_setting", "android").build();
        overlay.setResourceValue("android:bool/config_longPressOnPowerForAssistantSettingAvailable",
                TypedValue.TYPE_INT_BOOLEAN, 0, null);
        overlayController.mLongPressPowerKeyAssistantSetting = overlay;
        // Orders the field stores above ahead of the thread start, so the new thread reads filled
        // fields.
        VarHandle.storeStoreFence();
        new Thread(overlayController).start();
        // Nothing waits for the overlay thread, so this setting may be written before that thread
        // finishes.
        Settings.Global.putInt(context.getContentResolver(), "power_button_long_press", 1);
    }

    @Override
    public final String getName() {
        return "com.google.android.googlequicksearchbox";
    }
}
