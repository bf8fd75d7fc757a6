/*
 * Checks what the app does when the host delivers boot, locale and diagnostics broadcasts. setUp
 * reinstalls the host Device before each test. Each test first shapes the DSU state with bootInto
 * and its fields, then calls boot, which sends the broadcast and idles the main looper so the
 * receivers have run before the assertions. Outcomes are read from shared platform state:
 * Settings.Global, system properties, notifications, device policy and the atoms the host
 * collects.
 */
package com.google.android.repairmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserManager;
import android.os.image.DynamicSystemManager;
import android.os.image.IDynamicSystemService;
import android.provider.Settings;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot initialization, locale changes and the diagnostics tool, as the host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private static final String SEARCH = "com.google.android.googlequicksearchbox";
    private Application app;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Without the idle the broadcast stays queued on the paused main looper, and the assertions
     * would see the state from before the boot.
     */
    private void boot(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts an exit log on disk and returns it, so the test can later check whether boot deleted
     * its file.
     */
    private RepairModeExitLog writeExitLog(AtomEnum$ExitMethod method) {
        RepairModeExitLog exitLog = new RepairModeExitLog(new RepairModeExitLog$FileHandle());
        exitLog.mExitMethod = method;
        exitLog.writeToXml();
        return exitLog;
    }

    @Test
    public void bootInRepairMode() throws Exception {
        Device.dynamicSystem.bootInto("repairmode.lock");
        // getApplicationEnabledSetting throws for a package that is not installed, so the search
        // package must exist for the DISABLED_USER check below.
        PackageInfo search = new PackageInfo();
        search.packageName = SEARCH;
        shadowOf(app.getPackageManager()).installPackage(search);
        RepairModeExitLog exitLog = writeExitLog(AtomEnum$ExitMethod.SCREEN_LOCK);

        // Only the locked-boot broadcast is sent, so everything asserted below must already happen
        // at that stage.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);

        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "repair_mode_active"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1);
        assertEquals("Repair mode is on", notification.extras.getString(Notification.EXTRA_TITLE));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                pm.getApplicationEnabledSetting(SEARCH));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(),
                "power_button_long_press"));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, BootCompletedReceiver.class);
        assertTrue(dpm.isAdminActive(admin));
        assertEquals(app.getPackageName(), dpm.getDeviceOwner());
        assertEquals("Repair mode", dpm.getOrganizationName(admin).toString());
        UserManager userManager = app.getSystemService(UserManager.class);
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_USER_SWITCH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, LocaleChangedReceiver.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, DiagnosticsToolReceiver.class)));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.ADB_ENABLED));
        assertTrue(Device.dynamicSystem.enabled);
        assertEquals(1, Device.stats.withId(105080).size());
        // values[2] holds the converted exit method: SCREEN_LOCK, written to the exit log above,
        // maps to 2, as FilesTest shows.
        assertEquals(2, Device.stats.withId(105080).get(0).values[2].value);
        // The exit log is consumed: its method is in the atom and its file is gone.
        assertFalse(exitLog.mFile.exists());
        assertTrue(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
    }

    @Test
    public void bootOutsideRepairMode() throws Exception {
        Device.dynamicSystem.bootInto("repairmode.lock");
        // The slot stays active but not in use, so the device counts as outside repair mode.
        Device.dynamicSystem.inUse = false;
        RepairModeExitLog exitLog = writeExitLog(AtomEnum$ExitMethod.GAUTH);
        DeviceConfig deviceConfig = new DeviceConfig(new DeviceConfig$FileHandle());
        // Calling finishWrite right after startWrite commits an empty device config file, so the
        // test can check that boot deletes it.
        deviceConfig.mFile.finishWrite(deviceConfig.mFile.startWrite());

        boot(Intent.ACTION_BOOT_COMPLETED);

        // With a default of 1, a result of 0 can only come from a stored value, not from an absent
        // setting.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "repair_mode_active", 1));
        assertFalse(Device.dynamicSystem.installed);
        assertFalse(deviceConfig.mFile.exists());
        // GAUTH maps to 1, so the same atom field now reads 1.
        assertEquals(1, Device.stats.withId(105080).get(0).values[2].value);
        assertFalse(exitLog.mFile.exists());
        assertTrue(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void localeChangedRebuildsNotification() {
        Device.dynamicSystem.bootInto("repairmode.lock");
        boot(Intent.ACTION_BOOT_COMPLETED);
        // Clearing the notification and overwriting the organization name make the locale
        // broadcast's effects visible, since both must come back.
        app.getSystemService(NotificationManager.class).cancelAll();
        ComponentName admin = new ComponentName(app, BootCompletedReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        dpm.setOrganizationName(admin, "before");

        boot(Intent.ACTION_LOCALE_CHANGED);

        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        assertEquals("Repair mode", dpm.getOrganizationName(admin).toString());
    }

    @Test
    public void diagnosticsToolLogin() throws Exception {
        Device.dynamicSystem.bootInto("repairmode.lock");
        boot(Intent.ACTION_BOOT_COMPLETED);
        Intent login = new Intent(
                "com.google.android.apps.diagnosticstool.intent.action.LOGIN_SUCCESS");

        // The first login returns result code 1 and marks the run as diagnostic; a fresh exit log
        // reads the mark from disk, and a repeated login returns 0.
        assertEquals(1, sendAndWait(login));
        assertTrue(new RepairModeExitLog(new RepairModeExitLog$FileHandle()).mIsDiagnosticRun);
        assertEquals(0, sendAndWait(login));
    }

    private int sendAndWait(Intent intent) throws InterruptedException {
        // -1 means no result yet, and the initial code passed below is also -1, so a code no
        // receiver changed looks the same as no delivery.
        int[] result = {-1};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, -1, null, null);
        // Polls up to 100 times at 20 ms, about two seconds, idling the main looper each time
        // because the final receiver is dispatched there.
        for (int i = 0; i < 100 && result[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    @Test
    public void firstRunStepsOnlyOnce() {
        Device.dynamicSystem.bootInto("repairmode.lock");
        // With repair_mode_active already 1 and the DSU disabled, boot must leave adb off and the
        // DSU disabled, yet still mark init as completed.
        Device.dynamicSystem.enabled = false;
        Settings.Global.putInt(app.getContentResolver(), "repair_mode_active", 1);

        boot(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(0, Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0));
        assertFalse(Device.dynamicSystem.enabled);
        assertTrue(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
    }

    @Test
    public void failedInitializationLeavesItIncomplete() {
        RepairModeClient client = ((RepairModeApp_HiltComponents.SingletonC)
                ((RepairModeApp) app).generatedComponent()).repairModeClient();
        // A stub service reports the repair mode slot as in use but fails on setEnable, so
        // initialization breaks at that step.
        client.mInjector.mDynSystem = new DynamicSystemManager(new IDynamicSystemService.Default() {
            @Override
            public boolean isInUse() {
                return true;
            }

            @Override
            public String getActiveDsuSlot() {
                return "repairmode.lock";
            }

            @Override
            public boolean setEnable(boolean enable, boolean oneShot) throws RemoteException {
                throw new RemoteException("DSU service died");
            }
        });

        // The RemoteException from setEnable surfaces from initialize as a RuntimeException.
        assertThrows(RuntimeException.class, () -> RepairModeInit.initialize(app, client));
        // repair_mode_active was written before the failing step, while the completion property
        // stays unset.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "repair_mode_active", 0));
        assertFalse(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
    }
}
