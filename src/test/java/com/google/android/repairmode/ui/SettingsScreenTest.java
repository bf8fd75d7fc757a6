package com.google.android.repairmode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.repairmode.R;
import com.google.android.repairmode.RepairModeSettingsActivity;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void introScreen() {
        RepairModeSettingsActivity activity =
                Robolectric.buildActivity(RepairModeSettingsActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(fragment instanceof RepairModeIntroFragment);
        Button button = activity.findViewById(R.id.button1);
        assertEquals("Enter repair mode", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
