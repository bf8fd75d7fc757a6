/*
 * Stand-in for the settings library's IllustrationPreference (served by no registry): a row that
 * shows the image in mImageResId, first taken from android:src in the preference XML.
 */
package com.android.settingslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class IllustrationPreference extends Preference {
    public int mImageResId;

    public IllustrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "src", 0);
        setSelectable(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View iconFrame = holder.findViewById(androidx.preference.R.id.icon_frame);
        if (iconFrame != null) {
            iconFrame.setVisibility(View.VISIBLE);
        }
        ImageView image = (ImageView) holder.findViewById(android.R.id.icon);
        image.setImageResource(mImageResId);
        image.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }
}
