/*
 * Shows intro text as a preference row that cannot be selected, with its own layout and no
 * dividers above or below. Both constructors set the layout and selectability the same way, and
 * each bind turns off the dividers on the view holder.
 */
package com.google.android.repairmode.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.repairmode.R;

public class IntroTextPreference extends Preference {
    public IntroTextPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.intro_text_preference);
        setSelectable(false);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // hide dividers around the intro text
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
    }

    /**
     * Passes null attributes, so nothing comes from XML; keep the two setters below in step with
     * the other constructor.
     */
    public IntroTextPreference(@NonNull Context context) {
        super(context, null);
        setLayoutResource(R.layout.intro_text_preference);
        setSelectable(false);
    }
}
