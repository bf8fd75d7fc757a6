/*
 * Rearranges a collapsing-toolbar preference screen for landscape once its views have been laid
 * out, putting the appbar on one side and the preference list on the other. It reads and changes
 * the fragment's mCollapsingToolbar views and list directly, so those fields must be set before
 * this listener is registered on the toolbar's view tree observer. In portrait, or when the
 * force-portrait flag is true, it only unregisters itself.
 */
package com.google.android.repairmode.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.repairmode.R;

/** Listen for fragment onGlobalLayout events. */
public final class FooterGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final CollapsingToolbarBasePreferenceFragment fragment;

    public FooterGlobalLayoutListener(CollapsingToolbarBasePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first means the adjustment runs only once. Because the padding below is
        // added to the existing padding, repeated passes would keep widening it.
        fragment.mCollapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        final boolean forcePortrait = fragment.mCollapsingToolbar
                .getResources()
                .getBoolean(R.bool.config_force_portrait_layout);
        if (fragment.mCollapsingToolbar.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE && !forcePortrait) {
            final View contentRoot = fragment.mCollapsingToolbar.getRootView();
            final int maxWidth = contentRoot
                    .getResources()
                    .getDimensionPixelSize(R.dimen.default_content_frame_width);
            // The content column gets at least half the root width, or the root height capped at
            // maxWidth if that is larger. For example, a 2000x1000 root with maxWidth 800 gives
            // max(1000, 800) = 1000, which leaves 1000 for the spacer.
            final int appBarWidth = Math.max(contentRoot.getWidth() / 2,
                    Math.min(contentRoot.getHeight(), maxWidth));
            final int spacerWidth = contentRoot.getWidth() - appBarWidth;

            // In landscape, hide the footer divider.
            fragment.mFooterDivider.setVisibility(View.GONE);

            // Size the AppBar to fill the rest of the screen beside the content.
            ViewGroup.LayoutParams layoutParams =
                    fragment.mCollapsingToolbar.mAppBarLayout.getLayoutParams();
            // The appbar gets the width left over beside the content column, not appBarWidth.
            layoutParams.width = spacerWidth;
            fragment.mCollapsingToolbar.mAppBarLayout.setLayoutParams(layoutParams);

            // Remove the scroll flags so the toolbar no longer collapses.
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)
                    fragment.mCollapsingToolbar.mCollapsingToolbarLayout.getLayoutParams();
            // With zero scroll flags, the collapsing toolbar layout no longer responds to list
            // scrolling.
            lp.setScrollFlags(0);
            fragment.mCollapsingToolbar.mCollapsingToolbarLayout.setLayoutParams(lp);

            // Remove the content container's scrolling behavior and show the spacer.
            CoordinatorLayout.LayoutParams cLayoutParam =
                    (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)
                            fragment.mCollapsingToolbar.mContentContainer.getLayoutParams();
            // Clearing the behavior stops the coordinator from linking the container's scrolling
            // to the appbar.
            cLayoutParam.setBehavior(null);
            fragment.mCollapsingToolbar.mContentContainer.setLayoutParams(cLayoutParam);
            fragment.mCollapsingToolbar.mContentSpacer.setVisibility(View.VISIBLE);

            // Set the content frame width.
            layoutParams = fragment.mCollapsingToolbar.mContentFrameLayout.getLayoutParams();
            layoutParams.width = appBarWidth;
            fragment.mCollapsingToolbar.mContentFrameLayout.setLayoutParams(layoutParams);
            // When the column is wider than maxWidth, equal side padding centers the list. In the
            // example above this is (1000 - 800) / 2 = 100 pixels per side.
            final int paddingHorizontal = appBarWidth > maxWidth ? (appBarWidth - maxWidth) / 2 : 0;
            fragment.getListView().setClipToPadding(true);
            fragment.getListView().setPadding(fragment.getListView().getPaddingLeft() + paddingHorizontal,
                    fragment.getListView().getPaddingTop(),
                    fragment.getListView().getPaddingRight() + paddingHorizontal,
                    fragment.getListView().getPaddingBottom());
            // The list now scrolls on its own, so it starts at the top and shows a scrollbar and
            // edge indicators.
            fragment.getListView().scrollToPosition(0);
            fragment.getListView().setVerticalScrollBarEnabled(true);
            fragment.getListView().setScrollIndicators(
                    View.SCROLL_INDICATOR_TOP | View.SCROLL_INDICATOR_BOTTOM);
        }
    }
}
