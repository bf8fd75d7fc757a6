/*
 * Stand-in for the settings library's SettingsThemeHelper (served by no registry). Whether the
 * expressive theme is on is a device setting: here the system property below, which runs set.
 */
package com.android.settingslib.widget;

import android.content.Context;
import android.os.SystemProperties;

public final class SettingsThemeHelper {
    public static final String PROPERTY_EXPRESSIVE = "persist.repairmode.expressive_theme";

    private SettingsThemeHelper() {}

    public static boolean isExpressiveTheme(Context context) {
        return SystemProperties.getBoolean(PROPERTY_EXPRESSIVE, false);
    }
}
