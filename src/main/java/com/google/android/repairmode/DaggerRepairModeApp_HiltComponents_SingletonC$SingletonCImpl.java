/*
 * Serves the app's singleton objects from providers that Hilt_RepairModeApp$1 stores in these
 * fields before returning the component, so every field must be set before any accessor runs. The
 * user manager, account manager and tracer come from DoubleCheck-wrapped providers, so repeated
 * calls share one instance. deviceConfig and repairModeClient build a new object on each call: the
 * first from a binary XML file under the metadata directory, the second from system services of
 * the application context.
 */
package com.google.android.repairmode;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;
import android.os.UserManager;
import android.os.image.DynamicSystemManager;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import com.android.modules.utils.TypedXmlPullParser;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public final class DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl
        implements RepairModeApp_HiltComponents.SingletonC {
    public ApplicationContextModule applicationContextModule;
    public Provider atomStatsReporterProvider;
    public Provider provideAccountManagerProvider;
    public Provider provideBgDispatcherProvider;
    public ApplicationContextModule_ProvideContextFactory provideContextProvider;
    public Provider provideUserManagerProvider;
    public Provider repairModeExitLogProvider;
    public Provider repairModeTracerProvider;

    @Override
    public final Context applicationContext() {
        // Reads the context straight from the module; provideContextProvider wraps this same
        // module, so both paths give the same context.
        return ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule);
    }

    @Override
    public final UserManager userManager() {
        // The first call builds the UserManager and later calls get that cached instance; the cast
        // matches what SystemModule_ProvideUserManagerFactory returns.
        return (UserManager) provideUserManagerProvider.get();
    }

    @Override
    public final AccountManager accountManager() {
        return (AccountManager) provideAccountManagerProvider.get();
    }

    @Override
    public final RepairModeTracer repairModeTracer() {
        return (RepairModeTracer) repairModeTracerProvider.get();
    }

    @Override
    public final DeviceConfig deviceConfig() {
        // The path is the metadata directory plus repair-mode/config/device.xml, and the file is
        // read as Android binary XML, not text XML.
        File file = new File(
                new File(Environment.getMetadataDirectory(), "repair-mode/config/"), "device.xml");
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.mAccounts = new ArrayList<>();
        AtomicFile atomicFile = new AtomicFile(file);
        deviceConfig.mFile = atomicFile;
        synchronized (atomicFile) {
            // AtomicFile.exists also counts a leftover backup file, which openRead then restores
            // in place of the base file.
            if (atomicFile.exists()) {
                try (FileInputStream openRead = atomicFile.openRead()) {
                    TypedXmlPullParser resolvePullParser = Xml.newBinaryPullParser();
                    resolvePullParser.setInput(openRead, StandardCharsets.UTF_8.name());
                    deviceConfig.parseXml(resolvePullParser);
                } catch (XmlPullParserException | IOException e) {
                    Log.w("RepairModeDeviceConfig", "Failed to read " + deviceConfig.mFile + " (" + e.getMessage() + ")");
                }
            }
        }
        // Keeps the stores into deviceConfig from being reordered past the store that publishes
        // the returned reference.
        VarHandle.storeStoreFence();
        return deviceConfig;
    }

    @Override
    public final RepairModeClient repairModeClient() {
        Context context = applicationContext();
        RepairModeTracer tracer = (RepairModeTracer) repairModeTracerProvider.get();
        RepairModeClient$Injector repairModeClient$Injector = new RepairModeClient$Injector();
        repairModeClient$Injector.mContext = context;
        repairModeClient$Injector.mDynSystem = (DynamicSystemManager) context.getSystemService(
                DynamicSystemManager.class);
        repairModeClient$Injector.mUserManager = (UserManager) context.getSystemService(
                UserManager.class);
        // The key ends with the context's user id, so user 10 gets repair_mode.init_completed.10
        // and each user gets a distinct key.
        repairModeClient$Injector.mInitCompletedKey =
                "repair_mode.init_completed." + context.getUserId();
        repairModeClient$Injector
                .mRepairModeTracer = tracer;
        // The first fence publishes the filled injector before the client refers to it, and the
        // second publishes the client itself.
        VarHandle.storeStoreFence();
        RepairModeClient repairModeClient = new RepairModeClient();
        repairModeClient.mInjector = repairModeClient$Injector;
        VarHandle.storeStoreFence();
        return repairModeClient;
    }
}
