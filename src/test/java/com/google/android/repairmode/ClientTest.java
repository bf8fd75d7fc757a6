/*
 * Exercises the singleton component, the client's entry points, the content provider, the DSU
 * installation chain and atom reporting against the host Device, which setUp reinstalls before
 * each test. Background work is observed through await, which idles the main looper between short
 * sleeps until a condition holds. Atoms are read from Device.stats by id, and the fields of their
 * values arrays tie the client's steps to what the tracer reports.
 */
package com.google.android.repairmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.frameworks.stats.IStats;
import android.frameworks.stats.VendorAtom;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserManager;

import dagger.hilt.android.EntryPointAccessors;

import host.Device;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** The component, the client's calls, the provider, the DSU installation and the atoms. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private RepairModeApp app;
    private RepairModeApp_HiltComponents.SingletonC component;

    @Before
    public void setUp() {
        Device.install();
        app = (RepairModeApp) RuntimeEnvironment.getApplication();
        // EntryPointAccessors returns the application's generated component, typed as the
        // entry-point interface.
        component = EntryPointAccessors.fromApplication(app,
                RepairModeApp_HiltComponents.SingletonC.class);
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, then asserts once more, so a condition
     * that never holds fails the test.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void everyCallerSharesOneComponent() {
        assertSame(app.generatedComponent(), component);
        assertSame(app, component.applicationContext());
        assertSame(component.repairModeTracer(), component.repairModeTracer());
        // The tracer's reporter is the same instance that the component's provider hands out.
        assertSame(component.repairModeTracer().mAtomStatsReporter,
                ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) component)
                        .atomStatsReporterProvider.get());
        assertSame(component.repairModeTracer(),
                component.repairModeClient().mInjector.mRepairModeTracer);
    }

    @Test
    public void providerAnswersWhetherInRepairMode() {
        Robolectric.setupContentProvider(RepairModeProvider.class);
        Uri uri = Uri.parse("content://com.google.android.repairmode.provider");
        assertFalse(app.getContentResolver().call(uri, "IS_IN_REPAIR_MODE", null, null)
                .getBoolean("RESULT"));
        Device.dynamicSystem.bootInto("repairmode.lock");
        assertTrue(app.getContentResolver().call(uri, "IS_IN_REPAIR_MODE", null, null)
                .getBoolean("RESULT"));
        // A method name the provider does not know yields null instead of a result bundle.
        assertNull(app.getContentResolver().call(uri, "IS_IN_REPAIR", null, null));
    }

    @Test
    public void clientCalls() {
        RepairModeClient client = component.repairModeClient();
        Device.dynamicSystem.bootInto("other.slot");
        assertFalse(client.isInRepairMode());
        Device.dynamicSystem.bootInto("repairmode.lock");
        assertTrue(client.isInRepairMode());

        SystemProperties.set(client.mInjector.mInitCompletedKey, "true");
        client.resetInitCompleted();
        // With a default of true, a result of false can only come from a value the reset wrote.
        assertFalse(SystemProperties.getBoolean("repair_mode.init_completed.0", true));

        // exit(false) removes the DSU without rebooting; exit(true) reboots, and the shadow
        // records the reason instead of restarting.
        client.exit(false);
        assertFalse(Device.dynamicSystem.installed);
        assertTrue(shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().isEmpty());
        client.exit(true);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons()
                .size());
    }

    @Test
    public void enterRepairModeNeedsInitAndAnAdmin() {
        RepairModeClient client = component.repairModeClient();
        assertThrows(IllegalStateException.class, client::enterRepairMode);
        SystemProperties.set(client.mInjector.mInitCompletedKey, "true");
        // Registers user 0 with no flags, so both entry and exit are refused with
        // SecurityException and no atom is reported.
        shadowOf(app.getSystemService(UserManager.class)).addUser(0, "guest", 0);
        assertThrows(SecurityException.class, client::enterRepairMode);
        assertThrows(SecurityException.class, () -> client.exit(true));
        assertTrue(Device.stats.atoms.isEmpty());
    }

    @Test
    public void enterRepairModeStepsDownToAFittingSize() throws Exception {
        RepairModeClient client = component.repairModeClient();
        SystemProperties.set(client.mInjector.mInitCompletedKey, "true");
        // Host free space is 8 GiB plus 100 MiB, but DSU partitions fit only up to 5 GiB, so the
        // installer must step down from its maximum until 5 GiB fits.
        Device.freeSpace = (8L << 30) + (100L << 20);
        Device.dynamicSystem.freeSpace = 5L << 30;

        client.enterRepairMode();
        // The chain ends with an error atom under 105082 because the host's reboot returns, so
        // waiting for it waits for the whole installation.
        await(() -> !Device.stats.withId(105082).isEmpty());

        assertEquals(Long.valueOf(5L << 30), Device.dynamicSystem.partitions.get("userdata"));
        // 8292 is the host free space in MiB: 8 GiB is 8192 MiB, plus 100.
        assertEquals(8292L, Device.stats.withId(105079).get(0).values[0].value);
        assertTrue(Device.dynamicSystem.enabled);
    }

    @Test
    public void installationTaskFailsWhenNoSizeFits() {
        InstallationTask task = new InstallationTask();
        task.mDynSystem = component.repairModeClient().mInjector.mDynSystem;
        // Sizes 4, 3 and 2 are tried in turn; each exceeds the 1 GiB free, so the loop ends
        // without a success, finishInstallation still runs and false is returned.
        task.mMaxUserdataSizeGB = 4;
        task.mMinUserdataSizeGB = 2;
        Device.dynamicSystem.freeSpace = 1L << 30;
        InstallationTask$Installer install =
                new InstallationTask$Installer();
        install.task = task;

        assertEquals(false, install.get());
        assertFalse(Device.dynamicSystem.installed);
    }

    @Test
    public void installOutcomeReportsEachFailure() {
        RepairModeClient client = component.repairModeClient();
        RepairModeTracer tracer = component.repairModeTracer();
        RepairModeClient$EnableAndReboot outcome =
                new RepairModeClient$EnableAndReboot(client, tracer,
                        client.mInjector.mDynSystem);

        // The three calls take the three failure paths in order: install failed, setEnable fails
        // while no slot is booted, and after bootInto the reboot is reached but returns under the
        // host.
        assertEquals(false, outcome.apply(false));
        assertEquals(false, outcome.apply(true));
        Device.dynamicSystem.bootInto("repairmode.lock");
        assertEquals(false, outcome.apply(true));

        assertEquals(3, Device.stats.withId(105082).size());
        for (int i = 0; i < 3; i++) {
            // The error atoms carry 1, 2 and 3 in that order.
            assertEquals(i + 1, Device.stats.withId(105082).get(i).values[0].value);
        }
        assertEquals("Repair Mode",
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }

    @Test
    public void atomReportingNeverThrows() {
        ShadowServiceManager.setServiceDeclaredOrNot(Device.STATS_SERVICE, false);
        AtomStatsReporter undeclared = new AtomStatsReporter();
        assertFalse(undeclared.mStatsService.isPresent());
        // With no declared stats service the Optional is empty and reporting does nothing; the
        // test passes only if neither call throws, including with the service's SecurityException.
        undeclared.reportAtom(new VendorAtom());

        AtomStatsReporter failing = new AtomStatsReporter();
        failing.mStatsService = Optional.of(new IStats() {
            @Override
            public void reportVendorAtom(VendorAtom atom) {
                throw new SecurityException("denied");
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        failing.reportAtom(new VendorAtom());
    }

    @Test
    public void googleSearchOverlayIsAppliedWhenSupported() throws Exception {
        // Wraps the context so that resource 17891893 reads as true and every other boolean
        // resource keeps the app's value, which turns on the overlay branch of onDisabled.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources base = app.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(),
                        base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == 17891893 || base.getBoolean(id);
                    }
                };
            }
        };
        new DisablingPackageController$DisablingGoogleSearch().onDisabled(context);
        // Polls because the overlay may be enabled only after onDisabled returns.
        await(() -> !Device.overlays.enabled.isEmpty());

        assertEquals(1, Device.overlays.registered.size());
        assertEquals("long_press_power_key_assistant_setting",
                Device.overlays.registered.get(0).getOverlayName());
        assertEquals(Boolean.TRUE, Device.overlays.enabled.get(Device.overlays.registered.get(0)));
    }
}
