/*
 * Adapts a collapsing-toolbar preference screen to landscape once its views have been laid out. It
 * splits the window width between the app bar layout and the content frame, stops the toolbar from
 * collapsing, and pads the list so its items fit the frame and start below the toolbar. It does
 * nothing in portrait or when the portrait-layout resource flag is set.
 */
package com.google.android.repairmode.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.repairmode.R;

public final class LandscapeLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CollapsingToolbarBasePreferenceFragment fragment;

    public LandscapeLayoutListener(CollapsingToolbarBasePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGlobalLayout() {
        // Unregisters itself first, so the work runs once per registration and the list padding is
        // not added again on later layout passes.
        fragment.mCollapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        final boolean forcePortraitForMultiWindow =
                fragment.mCollapsingToolbar
                        .getResources()
                        .getBoolean(R.bool.config_force_portrait_layout);
        // The default layout stays in place unless the device is in landscape and the resource
        // flag does not force portrait.
        if (fragment.mCollapsingToolbar.getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE
                || forcePortraitForMultiWindow) {
            return;
        }
        final View rootView = fragment.mCollapsingToolbar.getRootView();
        final int defaultFullWidth =
                rootView.getResources().getDimensionPixelSize(R.dimen.default_content_frame_width);
        final int appWidth = rootView.getWidth();
        final int appHeight = rootView.getHeight();
        // One side always gets at least half the window: for a 2000 by 1000 window and an 800
        // pixel default, min(1000, 800) is 800 and max(1000, 800) is 1000, so both widths come out
        // to 1000.
        final int appBarWidth = Math.max(appWidth / 2, Math.min(appHeight, defaultFullWidth));
        final int contentFrameWidth = appWidth - appBarWidth;
        fragment.mFooterDivider.setVisibility(View.GONE);

        // App bar layout
        ViewGroup.LayoutParams appBarLayoutParams = fragment.mCollapsingToolbar.mAppBarLayout.getLayoutParams();
        // The app bar layout takes the remainder of the window, while the content frame below
        // receives the computed width.
        appBarLayoutParams.width = contentFrameWidth;
        fragment.mCollapsingToolbar.mAppBarLayout.setLayoutParams(appBarLayoutParams);
        AppBarLayout.LayoutParams collapsingToolbarLayoutParams =
                (AppBarLayout.LayoutParams) fragment.mCollapsingToolbar
                        .mCollapsingToolbarLayout.getLayoutParams();
        // Clearing the scroll flags keeps the collapsing toolbar from scrolling away.
        collapsingToolbarLayoutParams.setScrollFlags(0);
        fragment.mCollapsingToolbar.mCollapsingToolbarLayout.setLayoutParams(
                collapsingToolbarLayoutParams);
        CoordinatorLayout.LayoutParams contentContainerLayoutParams =
                (CoordinatorLayout.LayoutParams)
                        fragment.mCollapsingToolbar.mContentContainer.getLayoutParams();
        // Removing the behavior stops the content container from being positioned by the app bar's
        // scrolling.
        contentContainerLayoutParams.setBehavior(null);
        fragment.mCollapsingToolbar.mContentContainer.setLayoutParams(
                contentContainerLayoutParams);
        fragment.mCollapsingToolbar.mContentSpacer.setVisibility(View.VISIBLE);

        // Content frame layout
        ViewGroup.LayoutParams contentFrameContainerLayoutParams = fragment
                .mCollapsingToolbar.mContentFrameLayout.getLayoutParams();
        contentFrameContainerLayoutParams.width = appBarWidth;
        fragment.mCollapsingToolbar.mContentFrameLayout.setLayoutParams(
                contentFrameContainerLayoutParams);

        // List padding
        final View toolbar = fragment.mCollapsingToolbar.mToolbar;
        final int contentWidth = appBarWidth;
        final int defaultContentWidth =
                defaultFullWidth;
        int paddingLeftAndRight = 0;
        // A 1000 pixel width against the 800 pixel default adds (1000 - 800) / 2 = 100 pixels on
        // each side; narrower widths add none.
        if (contentWidth > defaultContentWidth) {
            paddingLeftAndRight = (contentWidth - defaultContentWidth) / 2;
        }
        fragment.mList.setClipToPadding(false);
        // Side padding is added to what the list already has, and the top padding equals the
        // toolbar's current height; with clip-to-padding off, items scroll through that top band
        // instead of being cut at it.
        fragment.mList.setPadding(
                fragment.mList.getPaddingLeft() + paddingLeftAndRight,
                toolbar.getHeight(),
                fragment.mList.getPaddingRight() + paddingLeftAndRight,
                fragment.mList.getPaddingBottom());

        // Scroll to the top first.
        fragment.mList.scrollToPosition(0);
        fragment.mList.setVerticalScrollBarEnabled(true);
        fragment.mList.setScrollIndicators(
                View.SCROLL_INDICATOR_TOP | View.SCROLL_INDICATOR_BOTTOM);
    }
}
