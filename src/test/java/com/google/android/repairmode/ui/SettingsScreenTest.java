/*
 * Drives RepairModeSettingsActivity under Robolectric through entering and leaving repair mode.
 * Each run checks which fragment fills the main content, the dialogs it shows, the intents it
 * starts, the reboots and the state left in Device. setUp resets Device before the activity
 * exists, and open() builds the activity and drains the main looper. Tests change Device state
 * (free space, lock type, booted slot, a dead DSU service) before opening or clicking, because the
 * screen reads that state at those moments. Results of started activities are fed back with
 * receiveResult, and await covers work that finishes off the main thread.
 */
package com.google.android.repairmode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.internal.widget.LockPatternUtils;
import com.android.settingslib.widget.IllustrationPreference;
import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.repairmode.AtomEnum$ExitMethod;
import com.google.android.repairmode.DeviceConfig;
import com.google.android.repairmode.DeviceConfig$FileHandle;
import com.google.android.repairmode.NotificationUtils;
import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeExitLog;
import com.google.android.repairmode.RepairModeExitLog$FileHandle;
import com.google.android.repairmode.RepairModeSettingsActivity;

import host.Device;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen, its intro, low-storage and exit screens, dialogs and toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Implicit action the exit button starts only when some activity resolves it;
     * exitWithScreenLock registers one with a matching filter.
     */
    private static final String CONFIRM =
            "android.app.action.CONFIRM_REPAIR_MODE_DEVICE_CREDENTIAL";
    private Application app;
    private RepairModeSettingsActivity activity;

    @Before
    public void setUp() {
        // Must come before the application context is used for these services, so the binders are
        // in place and every test starts from the same device state.
        Device.install();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // setup() drives create, start and resume; the following idle commits fragment
        // transactions posted during those steps, so shown() sees the final screen.
        activity = Robolectric.buildActivity(RepairModeSettingsActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs only tasks already queued on the main looper; work on other threads needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of idle plus a 20 ms sleep, so about 5 seconds in all before giving
        // up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // Checked once more so that a timeout fails here as an assertion, not silently.
        assertTrue(condition.getAsBoolean());
    }

    private Fragment shown() {
        // Null when nothing has been placed in main_content yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private Button button() {
        // The screen's single main button, whose text and action change with the fragment shown,
        // as the tests check.
        return activity.findViewById(R.id.button1);
    }

    private void clickEnter(int credentialType) {
        // The lock type is set before the click because the click handler reads it then.
        Device.setCredentialType(shadowOf(app.getSystemService(KeyguardManager.class)),
                credentialType);
        button().performClick();
        // Lets the dialog, fragment or started activity caused by the click settle.
        idle();
    }

    /** Opens the intro, taps Enter with the lock, and returns the prepare-credential intent. */
    private Intent enterAndPrepare(int credentialType, String description) {
        open();
        clickEnter(credentialType);
        // Takes the oldest activity started for result, which is the prepare-credential request
        // made by the Enter tap.
        Intent prepare = shadowOf((Activity) activity).getNextStartedActivityForResult().intent;
        assertEquals(description, prepare.getStringExtra("android.app.extra.DESCRIPTION"));
        return prepare;
    }

    private AlertDialog dialog() {
        // Null, and so a NullPointerException on the next line, when no dialog fragment is shown
        // under this tag.
        AlertDialogFragment fragment = (AlertDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void screenFollowsRepairModeAndResumeCleansUp() {
        // Posted before opening so the test can see that opening the screen cancels it.
        NotificationUtils.notifyInsufficientStorage(app);
        open();
        assertTrue(shown() instanceof RepairModeIntroFragment);
        // The id 2 notification posted above has been cancelled by the time the intro shows.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
        assertTrue(SystemProperties.getBoolean("repair_mode.init_completed.0", false));
        Intent settings = new Intent("com.google.android.intent.action.REPAIR_MODE_SETTINGS")
                .setPackage(app.getPackageName());
        assertEquals(RepairModeSettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);

        // The device now runs from the DSU in this slot, so isInUse is true and the reopened
        // screen is the exit one.
        Device.dynamicSystem.bootInto("repairmode.lock");
        open();
        assertTrue(shown() instanceof RepairModeExitFragment);
        assertEquals("Exit repair mode", button().getText().toString());
    }

    @Test
    public void introShowsSizeAndExpressiveIllustration() {
        // Set before open() so the intro is built with the expressive illustration.
        SystemProperties.set(SettingsThemeHelper.PROPERTY_EXPRESSIVE, "true");
        open();
        RepairModeIntroFragment intro = (RepairModeIntroFragment) shown();
        assertEquals("Repair mode needs 2 GB of free storage. Your screen lock is needed to exit it.",
                intro.findPreference(RepairModeIntroFragment.REPAIR_MODE_MORE_INFO_KEY)
                        .getTitle().toString());
        IllustrationPreference illustration = intro.findPreference("repair_mode_illustration_key");
        assertEquals(R.raw.lottie_repair_mode_expressive, illustration.mImageResId);
    }

    @Test
    public void enterWithLowStorageShowsLowStorageScreen() throws Exception {
        // 1536 << 20 bytes is 1.5 GiB, under the 2 GB the screen asks for.
        Device.freeSpace = 1536L << 20;
        open();
        clickEnter(LockPatternUtils.CREDENTIAL_TYPE_PIN);

        // The first value of the first atom with this id is the free space in MiB: 1536 << 20
        // bytes divided by 1 << 20 gives 1536.
        assertEquals(1536L, Device.stats.withId(105081).get(0).values[0].value);
        LowStorageFragment lowStorage = (LowStorageFragment) shown();
        assertEquals("Repair mode needs 2 GB of free storage. Delete files or apps to make room.",
                lowStorage.findPreference(LowStorageFragment.LOW_STORAGE_DESCRIPTION_KEY)
                        .getTitle().toString());
        assertEquals("Go to Files", button().getText().toString());

        button().performClick();
        // Started through the application, hence shadowOf(app) and not the activity.
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE,
                shadowOf(app).getNextStartedActivity().getAction());
        // The id 2 notification is still posted after the user is sent off to free space.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));

        // 64 GiB free; calling onResume directly makes the fragment check storage again, and idle
        // commits the switch back to the intro.
        Device.freeSpace = 64L << 30;
        lowStorage.onResume();
        idle();
        assertTrue(shown() instanceof RepairModeIntroFragment);
    }

    @Test
    public void lowStorageWithProfileGoesToStorageSettings() {
        // Adds profile user 10 to user 0; with a profile present the button leads to storage
        // settings instead of Files.
        shadowOf(app.getSystemService(android.os.UserManager.class)).addProfile(0, 10, "work", 0);
        // 1 GiB free, below the 2 GB needed.
        Device.freeSpace = 1L << 30;
        open();
        clickEnter(LockPatternUtils.CREDENTIAL_TYPE_PIN);

        assertEquals("Go to storage settings", button().getText().toString());
        button().performClick();
        assertEquals(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void enterWithoutLockSetsUpLockThenRestarts() throws Exception {
        open();
        clickEnter(LockPatternUtils.CREDENTIAL_TYPE_NONE);
        ShadowActivity shadowActivity = shadowOf((Activity) activity);
        // With no secure lock, Enter first asks the user to choose one.
        Intent setup = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings.password.ChooseLockGeneric",
                setup.getComponent().getClassName());

        // The user set a PIN, but the repair mode credential was not written: confirm again.
        Device.setCredentialType(shadowOf(app.getSystemService(KeyguardManager.class)),
                LockPatternUtils.CREDENTIAL_TYPE_PIN);
        // A returned lock without the repair-mode credential written leads to the
        // prepare-credential request.
        shadowActivity.receiveResult(setup, Activity.RESULT_OK,
                new Intent().putExtra("wrote_repair_mode_credential", false));
        idle();
        assertEquals("android.app.action.PREPARE_REPAIR_MODE_DEVICE_CREDENTIAL",
                shadowActivity.getNextStartedActivityForResult().intent.getAction());

        // The same request answered again, now with the credential written, skips the prepare step
        // and asks to restart.
        shadowActivity.receiveResult(setup, Activity.RESULT_OK,
                new Intent().putExtra("wrote_repair_mode_credential", true));
        idle();
        AlertDialog dialog = dialog();
        assertEquals("Restart to enter repair mode?",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts work off the main thread; the atom with this id shows it has
        // ended, after which the DSU is enabled.
        await(() -> !Device.stats.withId(105082).isEmpty());
        assertTrue(Device.dynamicSystem.enabled);
    }

    @Test
    public void enterWithPatternAsksForNewLock() {
        open();
        // A pattern lock cannot be used, so a dialog asks for a new lock before any credential
        // request.
        clickEnter(LockPatternUtils.CREDENTIAL_TYPE_PATTERN);
        AlertDialog dialog = dialog();
        assertEquals("A pattern can't be used in repair mode. Choose a PIN or password as your "
                + "screen lock.", ((TextView) dialog.findViewById(android.R.id.message)).getText()
                .toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Accepting starts lock selection and dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.android.settings.password.ChooseLockGeneric",
                shadowOf((Activity) activity).getNextStartedActivityForResult().intent
                        .getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void enterWithPinInstallsDsuAndReboots() throws Exception {
        // The default locale at entry is saved in DeviceConfig, read back below after the reboot.
        Locale.setDefault(Locale.FRANCE);
        Intent prepare = enterAndPrepare(LockPatternUtils.CREDENTIAL_TYPE_PIN,
                "Confirm your PIN to enter repair mode");
        assertEquals("com.android.settings", prepare.getPackage());

        // OK with no data is enough for the prepare step; installation and reboot then run off the
        // main thread.
        shadowOf((Activity) activity).receiveResult(prepare, Activity.RESULT_OK, null);
        await(() -> !shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons()
                .isEmpty());

        // The DSU was installed into and made active in the slot that the exit test boots into.
        assertEquals("repairmode.lock", Device.dynamicSystem.getActiveDsuSlot());
        // 10L << 30 is a 10 GiB userdata partition, which fits in the 64 GiB that Device gives the
        // DSU service.
        assertEquals(Long.valueOf(10L << 30), Device.dynamicSystem.partitions.get("userdata"));
        assertTrue(Device.dynamicSystem.enabled);
        assertEquals("Repair Mode",
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().get(0));
        // A fresh DeviceConfig reads the locale back from its file, so the value did reach
        // storage.
        assertEquals(Locale.FRANCE, new DeviceConfig(new DeviceConfig$FileHandle()).mLocale);
        assertEquals(1, Device.stats.withId(105079).size());
    }

    @Test
    public void enterFailingInstallationEnablesButtonAgain() throws Exception {
        // With no DSU space, creating any partition of positive size is refused with status 2, so
        // installation fails.
        Device.dynamicSystem.freeSpace = 0;
        Intent prepare = enterAndPrepare(LockPatternUtils.CREDENTIAL_TYPE_PASSWORD,
                "Confirm your password to enter repair mode");

        shadowOf((Activity) activity).receiveResult(prepare, Activity.RESULT_OK, null);
        // Waits for both the failure atom and the button coming back, since the two happen on
        // different threads.
        await(() -> !Device.stats.withId(105082).isEmpty() && button().isEnabled());
        // The atom with this id carries 1 as its first value when installation fails this way.
        assertEquals(1, Device.stats.withId(105082).get(0).values[0].value);
        assertFalse(Device.dynamicSystem.installed);
    }

    @Test
    public void enterFailingToEnableEnablesButtonAgain() throws Exception {
        // Installation completes, but enabling the DSU then throws DeadObjectException.
        Device.dynamicSystem.dead = true;
        Intent prepare = enterAndPrepare(LockPatternUtils.CREDENTIAL_TYPE_PASSWORD,
                "Confirm your password to enter repair mode");

        shadowOf((Activity) activity).receiveResult(prepare, Activity.RESULT_OK, null);
        idle();
        // Installed but never enabled; the screen recovers by re-enabling the button.
        await(() -> Device.dynamicSystem.installed && button().isEnabled());
        assertFalse(Device.dynamicSystem.enabled);
    }

    @Test
    public void dialogReportsOkUnderRequestKey() {
        open();
        String[] received = {null};
        // A fragment result under the request key is delivered only while the activity is at least
        // started.
        activity.getSupportFragmentManager().setFragmentResultListener("key", activity,
                (requestKey, result) -> received[0] = requestKey);
        AlertDialogFragment.show(shown(), R.string.restart_enter_repair_mode_title,
                R.string.restart_enter_repair_mode_message, R.string.restart_now, "key");
        idle();
        // Cancel dismisses the dialog without setting a result, so the listener is never called.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(received[0]);

        AlertDialogFragment.show(shown(), R.string.restart_enter_repair_mode_title,
                R.string.restart_enter_repair_mode_message, R.string.restart_now, "key");
        idle();
        assertEquals("Restart now",
                dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Only the positive button reports a result, under the key passed to show.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("key", received[0]);
    }

    @Test
    public void exitWithScreenLock() {
        Device.dynamicSystem.bootInto("repairmode.lock");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        open();
        // No activity resolves CONFIRM yet, so the click starts nothing and the DSU stays.
        button().performClick();
        assertNull(shadowOf((Activity) activity).getNextStartedActivityForResult());

        ComponentName confirm = new ComponentName("com.android.settings", "ConfirmActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(confirm);
        IntentFilter filter = new IntentFilter(CONFIRM);
        // Implicit intents started as activities need CATEGORY_DEFAULT in the filter to resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(confirm, filter);
        button().performClick();
        ShadowActivity shadowActivity = shadowOf((Activity) activity);
        Intent intent = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(CONFIRM, intent.getAction());

        // A first-user result and a cancel both leave repair mode in place.
        shadowActivity.receiveResult(intent, Activity.RESULT_FIRST_USER, null);
        shadowActivity.receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(Device.dynamicSystem.installed);

        // Only OK logs the screen-lock exit, disables the button, removes the DSU and reboots
        // once.
        shadowActivity.receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(AtomEnum$ExitMethod.SCREEN_LOCK,
                new RepairModeExitLog(new RepairModeExitLog$FileHandle()).mExitMethod);
        assertFalse(button().isEnabled());
        assertFalse(Device.dynamicSystem.installed);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons()
                .size());
    }

    @Test
    public void exitWithGoogleAccount() {
        Device.dynamicSystem.bootInto("repairmode.lock");
        AccountManager accountManager = app.getSystemService(AccountManager.class);
        shadowOf(accountManager).addAccount(new Account("owner@example.com", "com.google"));
        open();

        // Without its authenticator, the sign-in fails and repair mode stays.
        button().performClick();
        idle();
        assertTrue(Device.dynamicSystem.installed);

        // With the authenticator present, the same click signs in and leaves repair mode.
        shadowOf(accountManager).addAuthenticator("com.google");
        button().performClick();
        idle();
        // The exit method is read back from its log file, so it was written before the DSU was
        // removed.
        assertEquals(AtomEnum$ExitMethod.GAUTH,
                new RepairModeExitLog(new RepairModeExitLog$FileHandle()).mExitMethod);
        assertFalse(Device.dynamicSystem.installed);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSplitsAppBarAndContent() {
        open();
        RepairModeIntroFragment intro = (RepairModeIntroFragment) shown();
        // In landscape the content spacer shows, the footer divider is hidden and the collapsing
        // toolbar gets no scroll flags, so it stays put while the list scrolls.
        assertEquals(View.VISIBLE, intro.mCollapsingToolbar.mContentSpacer.getVisibility());
        assertEquals(View.GONE, intro.mFooterDivider.getVisibility());
        assertEquals(0, ((com.google.android.material.appbar.AppBarLayout.LayoutParams)
                intro.mCollapsingToolbar.mCollapsingToolbarLayout.getLayoutParams())
                .getScrollFlags());
    }

    @Test
    public void footerDividerFollowsScrolling() {
        open();
        RepairModeIntroFragment intro = (RepairModeIntroFragment) shown();
        // Given a background first so that its removal can be seen.
        intro.mFooterDivider.setBackgroundColor(0xff000000);
        intro.mAppBarScrollPercentage = 1f;
        // At a scroll percentage of 1, a change of scroll state clears the divider's background.
        intro.mOnScrollListener.onScrollStateChanged(intro.mList, 0);
        assertNull(intro.mFooterDivider.getBackground());
        intro.mAppBarScrollPercentage = 0.5f;
        // At 0.5, scrolling down by 10 pixels gives the divider a background again.
        intro.mOnScrollListener.onScrolled(intro.mList, 0, 10);
        assertNotNull(intro.mFooterDivider.getBackground());
        // The toolbar keeps the repair mode title on the intro screen.
        assertEquals("Repair mode",
                ((android.widget.Toolbar) activity.findViewById(R.id.action_bar)).getTitle());
    }
}
