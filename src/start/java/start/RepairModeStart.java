/*
 * Runs the app's startup once in the host and reports what the user would see. main hands the
 * single test to JUnitCore and turns its outcome into the exit status. The steps run in a required
 * order: Device.install prepares the host before anything reads it, and the optional bootInto
 * comes before BOOT_COMPLETED so the receiver sees the booted slot. The main looper is idled after
 * the broadcast and again after activity setup, so queued work finishes before any view is read.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toolbar;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeSettingsActivity;

import host.Device;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the host creates RepairModeApp from the manifest,
 * delivers BOOT_COMPLETED to its receiver and opens the settings screen, whose texts are printed
 * and whose window is written as a PNG. With -Dstart.repairMode=true the device has booted into
 * the repair mode DSU, so the exit screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RepairModeStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RepairModeStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The status is 0 only when the run had no failures, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.install();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent or other value leaves the device outside repair mode.
        if (Boolean.getBoolean("start.repairMode")) {
            Device.dynamicSystem.bootInto("repairmode.lock");
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast waits on the paused main looper; idling runs the receiver before the
        // settings screen opens.
        shadowOf(Looper.getMainLooper()).idle();

        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is measured below.
        Activity activity = Robolectric.buildActivity(RepairModeSettingsActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.action_bar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                ((RepairModeSettingsActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.main_content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference.getTitle() != null) {
                System.out.println("Text: " + preference.getTitle());
            }
        }
        Button button = activity.findViewById(R.id.button1);
        System.out.println("Button: " + button.getText()
                + (button.isEnabled() ? " (enabled)" : " (disabled)"));

        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view under the configured qualifiers, and
        // createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in native graphics mode.
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored; try-with-resources closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
