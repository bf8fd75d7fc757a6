/*
 * Wraps a coordinator layout with a collapsing app bar and a content frame inside a FrameLayout,
 * choosing the expressive or standard layout resource from the settings theme. All four
 * constructors chain into the last one. That constructor inflates the layout, caches its child
 * views in final fields, tunes the collapsing title's text layout and adds the inflated tree so it
 * fills this view.
 */
package com.google.android.repairmode.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.repairmode.R;

public class CollapsingToolbar extends FrameLayout {
    public final AppBarLayout mAppBarLayout;
    public final FrameLayout mContentFrameLayout;
    public final View mContentContainer;
    public final View mContentSpacer;
    public final CollapsingToolbarLayout mCollapsingToolbarLayout;
    public final Toolbar mToolbar;

    public CollapsingToolbar(Context context) {
        this(context, null);
    }

    public CollapsingToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsingToolbar(Context context, AttributeSet attrs, int defStyleAttr)  {
        this(context, attrs, defStyleAttr, 0);
    }

    public CollapsingToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflated with no parent and attachToRoot false, so the root's XML layout params are
        // dropped and the tree is attached only by the addView call below with explicit
        // match-parent params.
        CoordinatorLayout layout = (CoordinatorLayout) LayoutInflater.from(getContext())
                .inflate(
                        SettingsThemeHelper.isExpressiveTheme(context)
                                ? R.layout.collapsing_toolbar_expressive
                                : R.layout.collapsing_toolbar,
                        null, false);

        // findViewById returns null for an id missing from the chosen layout, and
        // mCollapsingToolbarLayout is dereferenced just below, so both layout variants need
        // collapsing_toolbar.
        mCollapsingToolbarLayout = layout.findViewById(R.id.collapsing_toolbar);
        mAppBarLayout = layout.findViewById(R.id.app_bar);
        mContentFrameLayout = layout.findViewById(R.id.content_frame);
        mToolbar = layout.findViewById(R.id.action_bar);
        mContentContainer = layout.findViewById(R.id.content_container);
        mContentSpacer = layout.findViewById(R.id.content_spacer);

        // Sets slightly looser line spacing and fast normal hyphenation for the collapsing title,
        // whose static layout is further adjusted by StaticLayoutConfigurer.
        mCollapsingToolbarLayout.setLineSpacingMultiplier(1.1f);
        mCollapsingToolbarLayout.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL_FAST);
        mCollapsingToolbarLayout.setStaticLayoutBuilderConfigurer(new StaticLayoutConfigurer());

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(layout, layoutParams);
    }

}
