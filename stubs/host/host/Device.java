/*
 * Stand-in for the parts of the device that Robolectric does not host: the dynamic system (DSU)
 * service, the lock settings service (credential type), the stats HAL service (IStats) and the
 * overlay service. Each is a binder registered with Robolectric's service manager, keeping the
 * state that the app reads and changes so that a run can read it back. install() registers them
 * all; call it before the app first asks for one of these services (contexts cache managers).
 */
package host;

import android.content.om.IOverlayManager;
import android.content.om.OverlayIdentifier;
import android.content.om.OverlayInfo;
import android.content.om.OverlayManagerTransaction;
import android.frameworks.stats.IStats;
import android.frameworks.stats.VendorAtom;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.image.IDynamicSystemService;
import android.util.Log;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowServiceManager;

public final class Device {
    public static final String STATS_SERVICE = IStats.DESCRIPTOR + "/default";

    public static final DynamicSystem dynamicSystem = new DynamicSystem();
    public static final Stats stats = new Stats();
    public static final LockSettings lockSettings = new LockSettings();
    public static final Overlays overlays = new Overlays();
    /** The device's /data and /metadata, folders of this run (see ShadowEnvironmentStandIn). */
    public static File dataDirectory;
    public static File metadataDirectory;
    /** Free space of the data partition, in bytes. */
    public static long freeSpace = 64L << 30;

    private Device() {}

    /** Registers the services and gives the device a fresh state: no DSU, no lock, 64 GB free. */
    public static void install() {
        dynamicSystem.reset();
        stats.atoms.clear();
        overlays.registered.clear();
        overlays.enabled.clear();
        freeSpace = 64L << 30;
        lockSettings.credentialType = LockPatternUtils.CREDENTIAL_TYPE_NONE;
        try {
            File root = Files.createTempDirectory("device").toFile();
            dataDirectory = new File(root, "data");
            metadataDirectory = new File(root, "metadata");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowServiceManager.addBinderService("dynamic_system", IDynamicSystemService.class,
                dynamicSystem);
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, lockSettings);
        ShadowServiceManager.addBinderService("overlay",
                IOverlayManager.class, overlays);
        ShadowServiceManager.addBinderService(STATS_SERVICE, IStats.class, stats);
        ShadowServiceManager.setServiceDeclaredOrNot(STATS_SERVICE, true);
    }

    /** Sets the screen lock: a credential type of LockPatternUtils, NONE for no secure lock. */
    public static void setCredentialType(ShadowKeyguardManager keyguard, int credentialType) {
        lockSettings.credentialType = credentialType;
        keyguard.setIsDeviceSecure(credentialType != LockPatternUtils.CREDENTIAL_TYPE_NONE);
    }

    /** The DSU service: one installation at a time, in a slot, made of partitions. */
    public static final class DynamicSystem extends IDynamicSystemService.Default {
        public String slot;
        public String activeSlot;
        public final Map<String, Long> partitions = new HashMap<>();
        public String openPartition;
        public boolean installing;
        public boolean installed;
        public boolean enabled;
        public boolean oneShot;
        /** Whether the device booted into the installed DSU. */
        public boolean inUse;
        /** Space for the DSU's partitions, in bytes: a larger partition is refused. */
        public long freeSpace;
        /** Whether the service has died: enabling the DSU then fails with a remote exception. */
        public boolean dead;

        void reset() {
            slot = null;
            activeSlot = null;
            partitions.clear();
            openPartition = null;
            installing = installed = enabled = oneShot = inUse = dead = false;
            freeSpace = 64L << 30;
        }

        /** Boots the device into a DSU installed in the slot. */
        public void bootInto(String dsuSlot) {
            slot = activeSlot = dsuSlot;
            installed = enabled = inUse = true;
        }

        @Override
        public boolean startInstallation(String dsuSlot) {
            if (installing || inUse) {
                return false;
            }
            slot = dsuSlot;
            partitions.clear();
            installing = true;
            return true;
        }

        /** 0 is OK; 2 says the data partition has too little free space. */
        @Override
        public int createPartition(String name, long size, boolean readOnly) {
            if (!installing || openPartition != null) {
                return 1;
            }
            if (size > this.freeSpace) {
                return 2;
            }
            openPartition = name;
            partitions.put(name, size);
            return 0;
        }

        @Override
        public boolean closePartition() {
            boolean wasOpen = openPartition != null;
            openPartition = null;
            return wasOpen;
        }

        @Override
        public boolean finishInstallation() {
            boolean wasInstalling = installing;
            installing = false;
            installed = wasInstalling && !partitions.isEmpty();
            activeSlot = installed ? slot : activeSlot;
            return installed;
        }

        @Override
        public boolean setEnable(boolean enable, boolean oneShot) throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
            if (!installed) {
                return false;
            }
            this.enabled = enable;
            this.oneShot = oneShot;
            return true;
        }

        @Override
        public boolean isInUse() {
            return inUse;
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String getActiveDsuSlot() {
            return activeSlot;
        }

        /** A DSU in use is removed at the next reboot; here its image goes at once. */
        @Override
        public boolean remove() {
            boolean wasInstalled = installed;
            partitions.clear();
            installed = enabled = installing = false;
            activeSlot = null;
            return wasInstalled;
        }
    }

    /** The stats HAL: keeps and logs each atom reported to it. */
    public static final class Stats implements IStats {
        public final List<VendorAtom> atoms = new ArrayList<>();

        @Override
        public void reportVendorAtom(VendorAtom atom) {
            VendorAtom copy = new VendorAtom();
            copy.reverseDomainName = atom.reverseDomainName;
            copy.atomId = atom.atomId;
            copy.values = atom.values == null ? null : atom.values.clone();
            atoms.add(copy);
            Log.i("IStats", "atom " + atom.atomId);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        /** The atoms reported with the id, oldest first. */
        public List<VendorAtom> withId(int atomId) {
            List<VendorAtom> found = new ArrayList<>();
            for (VendorAtom atom : atoms) {
                if (atom.atomId == atomId) {
                    found.add(atom);
                }
            }
            return found;
        }
    }

    /** The lock settings service: the credential type of every user. */
    public static final class LockSettings extends ILockSettings.Default {
        public int credentialType;

        @Override
        public int getCredentialType(int userId) {
            return credentialType;
        }
    }

    /** The overlay service: keeps the overlays registered and their enabled state. */
    public static final class Overlays extends IOverlayManager.Default {
        public final List<OverlayIdentifier> registered = new ArrayList<>();
        public final Map<OverlayIdentifier, Boolean> enabled = new HashMap<>();
        private final IBinder mBinder = new Binder();

        @Override
        public void commit(OverlayManagerTransaction transaction) {
            for (var it = transaction.getRequests(); it.hasNext(); ) {
                OverlayManagerTransaction.Request request = it.next();
                switch (request.type) {
                    case OverlayManagerTransaction.Request.TYPE_REGISTER_FABRICATED:
                        registered.add(request.overlay);
                        break;
                    case OverlayManagerTransaction.Request.TYPE_SET_ENABLED:
                        enabled.put(request.overlay, true);
                        break;
                    case OverlayManagerTransaction.Request.TYPE_SET_DISABLED:
                        enabled.put(request.overlay, false);
                        break;
                    default:
                        registered.remove(request.overlay);
                }
            }
        }

        @Override
        public OverlayInfo getOverlayInfoByIdentifier(OverlayIdentifier identifier, int userId) {
            return null;
        }

        /** A binder, so that OverlayManager sends transactions here and not to itself. */
        @Override
        public IBinder asBinder() {
            return mBinder;
        }
    }
}
