/*
 * Sets up the device each time the app starts, based on whether the client reports repair mode. It
 * publishes that state to the global setting "repair_mode_active". In repair mode it shows a
 * notification and disables configured packages once. As the system user it also makes the app
 * device admin and device owner and adds user restrictions. Outside repair mode it removes a
 * leftover repair-mode DSU and deletes the device config file. Only the first run after entering
 * repair mode reads the device config and applies locale, ADB and dynamic system settings; every
 * run then reports any exit log and finally marks completion in a system property.
 */
package com.google.android.repairmode;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.UserManager;
import android.os.image.DynamicSystemManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.app.LocalePicker;

import dagger.hilt.android.EntryPointAccessors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Initialization for repair mode.
 */
public abstract class RepairModeInit {
    private static final String TAG = "RepairMode";

    /**
     * Steps run in a fixed order. The setting is read before it is overwritten, and the completion
     * property is written last, so it is set only if no unchecked exception escapes earlier.
     */
    public static void initialize(Context context, RepairModeClient client) {
        boolean isRunningAsSystem = context.getUser().isSystem();

        final boolean isInRepairMode = client.isInRepairMode();
        // True only when in repair mode while the setting is still 0 (a missing setting also
        // counts as 0). It must be computed before the write below stores 1; otherwise no run
        // would ever count as first.
        boolean mustInitialize = isInRepairMode
                && Settings.Global.getInt(context.getContentResolver(),
                "repair_mode_active", 0) == 0;

        // Cast to the generated singleton implementation so its provider fields can be read
        // directly.
        DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl component =
                (DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl)
                        EntryPointAccessors.fromApplication(context, RepairModeApp_HiltComponents.SingletonC.class);

        // If the initialization hasn't happened before (indicated by whether the flag is set in
        // Settings), read the device config.
        DeviceConfig config = null;
        if (mustInitialize) {
            // The config is read only on the first run; on later runs it stays null and the locale
            // override below is skipped.
            config = new DeviceConfig(new DeviceConfig$FileHandle());
        }

        RepairModeExitLog repairModeExitLog =
                (RepairModeExitLog) component.repairModeExitLogProvider.get();

        // Update the context with locale set in the device config.
        final Context resourceContext;
        // For example, with a config locale of fr-FR and a default of en-US, resources such as the
        // notification text and the package array resolve in French. With equal locales the
        // original context is reused.
        if (config != null && config.mLocale != null
                && !Locale.getDefault().equals(config.mLocale)) {
            Configuration configuration =
                    new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(config.mLocale);
            resourceContext = context.createConfigurationContext(configuration);
        } else {
            resourceContext = context;
        }

        // Notify any app listening for the repair mode flag in settings
        Log.d(TAG, "Export repair mode status to settings: " + isInRepairMode);
        // Written on every call, so leaving repair mode resets it to 0 and the next entry into
        // repair mode counts as a first run again.
        Settings.Global.putInt(resourceContext.getContentResolver(),
                "repair_mode_active",
                isInRepairMode ? 1 : 0);

        if (isInRepairMode) {
            // Show the notification.
            NotificationUtils.prepareNotification(resourceContext, 4);
            NotificationManager notificationManager =
                    resourceContext.getSystemService(NotificationManager.class);
            // Posting with id 1 again replaces the notification from an earlier run instead of
            // adding a second one.
            notificationManager.notify(1,
                    NotificationUtils.buildNotification(resourceContext));

            // Device-protected storage is usable before the user unlocks. This flag keeps the
            // disabling pass to once, rather than repeating it on every start.
            final SharedPreferences prefs = resourceContext.createDeviceProtectedStorageContext()
                    .getSharedPreferences("pref", 0);
            if (!prefs.getBoolean("persist.sys.repair_mode.package_disabled", false)) {
                // Disable the disabling packages provided by overlay RRO
                String[] disabledPackageNames =
                        resourceContext.getResources().getStringArray(R.array.disabled_packages);
                List<DisablingPackageController$DisablingPackage> disablingPackages =
                        new ArrayList<>();
                for (String disabledPackageName : disabledPackageNames) {
                    // The lambda supplies only getName, so shouldDisable and getApplicationInfo
                    // must come from the interface's default methods.
                    disablingPackages.add(() -> disabledPackageName);
                }
                // Added after the overlay names, so if the array also lists the same package name,
                // the array entry is matched first.
                disablingPackages.add(new DisablingPackageController$DisablingGoogleSearch());

                PackageManager packageManager = resourceContext.getPackageManager();
                for (PackageInfo info : packageManager.getInstalledPackages(0)) {
                    String packageName = info.packageName;
                    // Find the first disabling package matching the installed package
                    Optional<DisablingPackageController$DisablingPackage> match = Optional.empty();
                    // Linear scan that keeps only the first entry whose name equals the installed
                    // package; installed packages with no match are left alone.
                    for (DisablingPackageController$DisablingPackage disablingPackage
                            : disablingPackages) {
                        if (packageName.equals(disablingPackage.getName())) {
                            match = Optional.of(disablingPackage);
                            break;
                        }
                    }
                    // A package is disabled only if it matched, shouldDisable returns true and
                    // getApplicationInfo returns non-null; a null result from map leaves the
                    // Optional empty.
                    match.filter(disablingPackage -> disablingPackage.shouldDisable())
                            .map(disablingPackage ->
                                    disablingPackage.getApplicationInfo(packageManager))
                            .ifPresent(applicationInfo -> DisablingPackageController
                                    .disablePackage(resourceContext, applicationInfo));
                }

                final SharedPreferences.Editor edit =
                        resourceContext.createDeviceProtectedStorageContext()
                                .getSharedPreferences("pref", 0).edit();
                // Set only after the loop finishes; if anything above throws, the flag stays false
                // and the whole pass runs again on the next start.
                edit.putBoolean("persist.sys.repair_mode.package_disabled", true).commit();
            }
        } else {
            DynamicSystemManager dynSystem = client.mInjector.mDynSystem;

            // Remove a leftover repair mode DSU.
            if (dynSystem.isInstalled()
                    && "repairmode.lock".equals(dynSystem.getActiveDsuSlot())) {
                client.mInjector.mDynSystem.remove();
            }
        }

        // Device policy changes run only for the system user and only in repair mode.
        if (isRunningAsSystem && isInRepairMode) {
            final ComponentName admin = new ComponentName(resourceContext,
                    BootCompletedReceiver.class);

            // Set app as device admin
            DevicePolicyManager devicePolicyManager = resourceContext.getSystemService(
                    DevicePolicyManager.class);
            if (!devicePolicyManager.isAdminActive(admin)) {
                devicePolicyManager.setActiveAdmin(admin, /* refreshing= */ true);
            }

            // Set app as device owner
            devicePolicyManager = resourceContext.getSystemService(
                    DevicePolicyManager.class);
            // Skipped when any device owner already exists, so a later run does not try to set it
            // again.
            if (devicePolicyManager.getDeviceOwner() == null) {
                try {
                    // Bypass auth to set the role as this is the first time setup
                    Settings.Secure.putInt(resourceContext.getContentResolver(),
                            Settings.Secure.USER_SETUP_COMPLETE, 0);
                    devicePolicyManager.forceUpdateUserSetupComplete(
                            resourceContext.getUserId());
                    devicePolicyManager.setDeviceOwnerOnly(admin,
                            resourceContext.getUserId());
                    devicePolicyManager.setOrganizationName(admin,
                            resourceContext.getString(R.string.app_name));
                } catch (Exception e) {
                    // Failures are logged and not rethrown, so the restrictions below are still
                    // attempted.
                    Log.e(TAG, "Failed to set device owner", e);
                } finally {
                    // Set the user setup complete back to 1 after the user
                    // role is set.
                    Settings.Secure.putInt(resourceContext.getContentResolver(),
                            Settings.Secure.USER_SETUP_COMPLETE, 1);
                }
            }

            // Set user restrictions
            devicePolicyManager = resourceContext.getSystemService(
                    DevicePolicyManager.class);
            // The restrictions share one try block, so a failure on the first one skips the
            // remaining two. They are re-added on every repair-mode start.
            try {
                devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
                devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER);
                devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_USER_SWITCH);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set device policies", e);
            }
        }

        // Enable receivers for repair mode
        if (isInRepairMode) {
            // Receivers are only enabled here; nothing in this method disables them when repair
            // mode ends.
            enableReceiver(resourceContext, LocaleChangedReceiver.class);
            enableReceiver(resourceContext, DiagnosticsToolReceiver.class);
        } else {
            // Reset diagnostics options
            DeviceConfig deviceConfig = new DeviceConfig(new DeviceConfig$FileHandle());
            synchronized (deviceConfig.mFile) {
                deviceConfig.mFile.delete();
            }
        }

        // Bring up other services only after the device config has been read.
        if (mustInitialize) {
            // Enable ADB.
            Settings.Global.putInt(resourceContext.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 1);

            // Disable accessibility shortcuts by default.
            String currentShortcutService = Settings.Secure.getString(
                    resourceContext.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_SHORTCUT_TARGET_SERVICE);
            // A shortcut service already chosen is kept; only a null or empty value is replaced,
            // with an explicit empty string.
            if (TextUtils.isEmpty(currentShortcutService)) {
                Settings.Secure.putString(resourceContext.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_SHORTCUT_TARGET_SERVICE, "");
            }

            // Update the device locale if necessary
            Locale locale = config.mLocale;
            if (locale != null && !Locale.getDefault().equals(locale)) {
                LocalePicker.updateLocale(locale);
            }

            // Enable the dynamic system
            DynamicSystemManager dynSystem = client.mInjector.mDynSystem;
            dynSystem.setEnable(true, false);
        }

        // Report the repair mode exit if an exit log was written
        boolean logExist;
        // The file check and the deletion below both lock the same file object.
        synchronized (repairModeExitLog.mFile) {
            logExist = repairModeExitLog.mFile.exists();
        }
        if (logExist) {
            RepairModeTracer tracer = (RepairModeTracer) component.repairModeTracerProvider.get();
            VendorAtom atom = tracer.mAtom;
            atom.values = new VendorAtomValue[3];
            atom.atomId = 105080;
            // Usable space of the data partition in MB
            atom.values[0] = new VendorAtomValue(1,
                    Long.valueOf(Environment.getDataDirectory().getUsableSpace() >> 20));
            atom.values[1] = new VendorAtomValue(4,
                    Boolean.valueOf(repairModeExitLog.mIsDiagnosticRun));
            atom.values[2] = new VendorAtomValue(0,
                    Integer.valueOf(RepairModeTracer.convertExitMethod(
                            repairModeExitLog.mExitMethod)));
            // Reported before the log is deleted; if reporting throws, the file remains and the
            // exit is reported on a later start.
            tracer.mAtomStatsReporter.reportAtom(atom);
            // Delete repair mode exit log file after tracing
            synchronized (repairModeExitLog.mFile) {
                repairModeExitLog.mFile.delete();
            }
        }

        SystemProperties.set(client.mInjector.mInitCompletedKey,
                String.valueOf(true));
    }

    /**
     * Enables the receiver without killing the running app. Any exception is logged and swallowed,
     * so the caller continues.
     */
    public static void enableReceiver(Context context, Class receiverClass) {
        ComponentName receiver = new ComponentName(context, receiverClass);
        PackageManager pm = context.getPackageManager();
        try {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enable " + receiver, e);
        }
    }
}
