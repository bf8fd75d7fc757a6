package com.google.android.repairmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private Application app;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootInRepairMode() {
        Device.dynamicSystem.bootInto("repairmode.lock");
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "repair_mode_active", 0));
        assertTrue(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
