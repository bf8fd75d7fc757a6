/*
 * Base preference screen that puts the preference list inside a collapsing app bar layout, with a
 * footer button and a divider above it. onCreateView inflates the shared layout and makes the
 * toolbar the activity action bar. It then nests the list built by PreferenceFragmentCompat in the
 * content frame and registers three listeners: an app bar offset listener, a one-shot global
 * layout listener and a window insets listener. App bar offset changes update
 * mAppBarScrollPercentage, which updateFooterScrollIndicator combines with the list scroll
 * position to decide whether the divider is drawn. In a landscape layout, the first global layout
 * splits the width between the app bar and the list and turns off app bar scrolling.
 */
package com.google.android.repairmode.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.repairmode.R;
import com.google.android.repairmode.ui.widget.CollapsingToolbar;

/**
 * Subclasses load preferences through the no-argument onCreatePreferences and reach the toolbar,
 * list, divider and footer button through the public view fields, which are assigned in
 * onCreateView and are null before it runs.
 */
public abstract class CollapsingToolbarBasePreferenceFragment extends PreferenceFragmentCompat {

    public final RecyclerView.OnScrollListener mOnScrollListener = new FooterScrollListener(this);
    /**
     * Fraction of the app bar scroll range scrolled away: 0.0 when fully expanded and 1.0 when
     * fully collapsed. It stays 0.0 until the first offset callback, and
     * updateFooterScrollIndicator compares it with exact equality.
     */
    public float mAppBarScrollPercentage;
    public View mFooterDivider;
    public Button mButton1;
    public CollapsingToolbar mCollapsingToolbar;
    public RecyclerView mList;

    /** Loads this screen's preferences. */
    public abstract void onCreatePreferences();

    /**
     * Declared final so the framework entry point always goes to the abstract hook; the saved
     * state and root key are not passed on, so subclasses load their whole preference resource.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences();
    }

    private static class ScrollListener extends RecyclerView.OnScrollListener {
        private final CollapsingToolbarBasePreferenceFragment mFragment;

        ScrollListener(
                CollapsingToolbarBasePreferenceFragment fragment
        ) {
            mFragment = fragment;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            mFragment.updateFooterScrollIndicator();
        }
    }

    /**
     * The fragment field is not set by a constructor; it must be assigned before the listener is
     * added to the app bar, or the first offset callback dereferences null.
     */
    private static class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {
        private CollapsingToolbarBasePreferenceFragment mFragment;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // The offset is zero or negative as the bar collapses, so negating it gives the
            // distance scrolled; for example an offset of -120 with a total range of 240 gives
            // 0.5. With a range and offset of 0 the float division gives NaN, which matches
            // neither 0.0 nor 1.0 in updateFooterScrollIndicator.
            mFragment.mAppBarScrollPercentage = -offset
                    / (float) appBarLayout.getTotalScrollRange();
            mFragment.updateFooterScrollIndicator();
        }
    }

    public final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // Removing itself first means the adjustment below runs a single time per
                    // registration, on the first layout, when the root size and toolbar height are
                    // already measured.
                    mCollapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The boolean holds the force-portrait configuration; when it is true, the
                    // split layout is skipped even in landscape orientation.
                    boolean isPortrait = mCollapsingToolbar.getResources()
                            .getBoolean(R.bool.config_force_portrait_layout);
                    if (mCollapsingToolbar.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE && !isPortrait) {
                        // Split the root view width between the app bar and the content frame.
                        View rootView = mCollapsingToolbar.getRootView();
                        Resources res = rootView.getResources();
                        int maxWidth = res.getDimensionPixelSize(
                                R.dimen.default_content_frame_width);
                        // The content frame gets at least half the root width, or the root height
                        // capped at the default frame width if that is larger. For example, a
                        // 1600x900 root with a maximum of 1000 gives max(800, min(900, 1000)) =
                        // 900, which leaves 700 for the app bar.
                        int width = Math.max(rootView.getWidth() / 2,
                                Math.min(rootView.getHeight(), maxWidth));
                        int marginStart = rootView.getWidth() - width;
                        // Hide the divider in landscape mode.
                        mFooterDivider.setVisibility(View.GONE);
                        // Adjust app bar layout width and remove scrolling behavior in collapsing
                        // bar.
                        ViewGroup.LayoutParams layoutParams =
                                mCollapsingToolbar.mAppBarLayout.getLayoutParams();
                        // The app bar takes the remaining width, so the app bar and the content
                        // sit side by side instead of stacked.
                        layoutParams.width = marginStart;
                        mCollapsingToolbar.mAppBarLayout.setLayoutParams(layoutParams);
                        AppBarLayout.LayoutParams collapsingParam =
                                (AppBarLayout.LayoutParams)
                                        mCollapsingToolbar.mCollapsingToolbarLayout.getLayoutParams();
                        // Clearing every scroll flag pins the app bar. It also makes
                        // updateFooterScrollIndicator return without touching the divider, which
                        // has already been hidden above.
                        collapsingParam.setScrollFlags(/* flag= */ 0);
                        mCollapsingToolbar.mCollapsingToolbarLayout.setLayoutParams(collapsingParam);
                        // Remove nested scrolling behavior in fragment list.
                        CoordinatorLayout.LayoutParams contentParam =
                                (CoordinatorLayout.LayoutParams)
                                        mCollapsingToolbar.mContentContainer.getLayoutParams();
                        // Dropping the container's coordinator behavior detaches it from the app
                        // bar's nested scrolling, so the list scrolls on its own.
                        contentParam.setBehavior(/* behavior= */ null);
                        mCollapsingToolbar.mContentContainer.setLayoutParams(contentParam);
                        // Show content spacer to provide offset to the fragment in landscape
                        // mode.
                        mCollapsingToolbar.mContentSpacer.setVisibility(View.VISIBLE);
                        // Adjust fragment width for landscape mode.
                        ViewGroup.LayoutParams prefParams =
                                mCollapsingToolbar.mContentFrameLayout.getLayoutParams();
                        prefParams.width = width;
                        mCollapsingToolbar.mContentFrameLayout.setLayoutParams(prefParams);
                        // Fade the title when collapsing in landscape.
                        CollapsingToolbarLayout toolbarLayout =
                                mCollapsingToolbar.mCollapsingToolbarLayout;
                        toolbarLayout.setTitleCollapseMode(
                                CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_FADE);
                        // The toolbar height is used as the top padding of the list.
                        Toolbar toolbar = mCollapsingToolbar.mToolbar;
                        // The extra side padding for list view in landscape mode.
                        int paddingStart = width > maxWidth ? (width - maxWidth) / 2 : 0;
                        int paddingBottom = mList.getPaddingBottom();
                        // The top padding is replaced, not added to, using the toolbar height
                        // measured in this first layout.
                        int paddingTop = toolbar.getHeight();
                        int paddingEnd = paddingStart;
                        // With clipping off, rows scroll through the padding area instead of being
                        // cut off at its edge.
                        mList.setClipToPadding(false);
                        // The side padding is added to the list's existing left and right padding,
                        // while the bottom padding is kept as it was.
                        mList.setPadding(paddingStart + mList.getPaddingLeft(), paddingTop,
                                paddingEnd + mList.getPaddingRight(), paddingBottom);
                        // Jumping to the first position shows the list from the top after its
                        // padding has changed.
                        mList.scrollToPosition(0);
                        // Turns back on the scrollbar that onCreateView disabled, since in this
                        // layout the list scrolls independently of the app bar.
                        mList.setVerticalScrollBarEnabled(true);
                        mList.setScrollIndicators(View.SCROLL_INDICATOR_BOTTOM);
                    }
                }
            };

    /**
     * Final, so every subclass gets the same layout; subclasses set the footer button text and the
     * title afterwards, in onViewCreated.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.collapsing_toolbar_footer_base, container, false);
        mCollapsingToolbar = view.findViewById(R.id.repair_mode_collapsing_toolbar);
        mFooterDivider = view.findViewById(R.id.footer_divider);
        mButton1 = view.findViewById(R.id.button1);

        Toolbar toolbar = mCollapsingToolbar.mToolbar;
        Activity activity = requireActivity();
        // The toolbar has to become the action bar before getActionBar is read below, so that the
        // home and title settings apply to it.
        activity.setActionBar(toolbar);
        boolean isExpressiveTheme = SettingsThemeHelper.isExpressiveTheme(requireContext());
        if (!isExpressiveTheme) {
            AppBarLayout appBarLayout = mCollapsingToolbar.mAppBarLayout;
            // Outside the expressive theme the bar is forced open, and it animates only if it has
            // already been laid out; a newly inflated view jumps straight to expanded.
            appBarLayout.setExpanded(/* expanded= */ true, appBarLayout.isLaidOut());
        }
        android.app.ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            if (isExpressiveTheme) {
                actionBar.setHomeAsUpIndicator(R.drawable.settingslib_expressive_icon_back);
            }
        }

        FrameLayout contentFrame = mCollapsingToolbar.mContentFrameLayout;
        // The preference view is created with the content frame as its parent for layout params,
        // then added to the frame explicitly so that it fills the frame.
        View prefViews = super.onCreateView(inflater, contentFrame, savedInstanceState);
        contentFrame.addView(prefViews,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // The list view exists only after the superclass view has been created, so this must come
        // after the call above.
        mList = getListView();
        // Monitor scroll events to update the footer divider.
        mList.addOnScrollListener(mOnScrollListener);
        // Disable inner scrollbar.
        mList.setVerticalScrollBarEnabled(false);

        // For app bar scrolling.
        AppBarLayout appBarLayout = mCollapsingToolbar.mAppBarLayout;
        OffsetChangedListener offsetListener = new OffsetChangedListener();
        // The fragment reference is set before registration, which onOffsetChanged depends on.
        offsetListener.mFragment = this;
        appBarLayout.addOnOffsetChangedListener(offsetListener);
        // Registered on the collapsing toolbar; the listener removes itself after its first call.
        mCollapsingToolbar.getViewTreeObserver()
                .addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Apply insets for edge-to-edge support.
        container.setOnApplyWindowInsetsListener((v, insets) -> {
            // System bars and display cutout are combined: the top and side insets become margins
            // of the container, and the bottom inset becomes the footer button's bottom margin,
            // which keeps the button above the bottom system bar.
            Insets innerInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Apply all horizontal and top insets
            lp.setMargins(
                    innerInsets.left,
                    innerInsets.top,
                    innerInsets.right,
                    /* bottom= */ 0
            );
            v.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams btnlp =
                    (ViewGroup.MarginLayoutParams) mButton1.getLayoutParams();
            btnlp.bottomMargin = innerInsets.bottom;
            mButton1.setLayoutParams(btnlp);
            // Return the consumed insets
            WindowInsets.Builder builder = new WindowInsets.Builder(insets);
            // Clear insets
            builder.setInsets(WindowInsets.Type.systemBars() |
                                    WindowInsets.Type.displayCutout(),
                    Insets.of(
                            /* left= */ 0,
                            /* top= */ 0,
                            /* right= */ 0,
                            /* bottom= */ 0));
            // The returned insets have those types zeroed, so children of the container do not
            // apply the same insets a second time.
            return builder.build();
        });

        return view;
    }

    /**
     * Runs on app bar offset changes and does nothing when the collapsing layout has no scroll
     * flag, as after the landscape split, leaving the divider unchanged. The divider is removed
     * when an expanded bar and its content end above the bottom of the toolbar view, or when a
     * collapsed bar's list is scrolled to its end; every other state sets the divider background.
     */
    public final void updateFooterScrollIndicator() {
        AppBarLayout.LayoutParams collapsingBarLayoutParams =
                (AppBarLayout.LayoutParams)
                        mCollapsingToolbar.mCollapsingToolbarLayout.getLayoutParams();
        if ((collapsingBarLayoutParams.getScrollFlags()
                        & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL)
                != 0) {
            // A value of 0.0 means the app bar is fully expanded. If the content
            // ends above the root bottom, no divider is needed.
            boolean isAppBarFullyExpand = (mAppBarScrollPercentage == 0.0f);
            if (isAppBarFullyExpand) {
                AppBarLayout appBarLayout = mCollapsingToolbar.mAppBarLayout;
                View contentContainer = mCollapsingToolbar.mContentContainer;
                // The content is taken to start right under the app bar, so its bottom is the app
                // bar height plus the container height. If the toolbar view is taller than that,
                // space is left below the content and the divider is cleared.
                int containerTop = appBarLayout.getHeight();
                int containerBottom = containerTop + contentContainer.getHeight();
                boolean isRootLayoutBelowAppBar =
                        mCollapsingToolbar.getHeight() > containerBottom;
                if (isRootLayoutBelowAppBar) {
                    mFooterDivider.setBackground(null);
                    return;
                }
            }
            // At 1.0 the divider depends on the list scroll. Any other value keeps the divider
            // shown.
            boolean isAppBarCollapsed = (mAppBarScrollPercentage == 1.0f);
            if (isAppBarCollapsed) {
                float scrollPercentage;
                int visibleHeight = mList.computeVerticalScrollExtent();
                int totalHeight = mList.computeVerticalScrollRange();
                // Content that fits entirely is treated as fully scrolled.
                if (totalHeight <= visibleHeight) {
                    scrollPercentage = 1.0f;
                } else {
                    int scrollOffset = mList.computeVerticalScrollOffset();
                    // The offset is divided by the distance that can be scrolled. For example, an
                    // extent of 800, a range of 2000 and an offset of 600 give 600 / 1200 = 0.5,
                    // which keeps the divider; an offset of 1200 gives exactly 1.0 and hides it.
                    scrollPercentage = scrollOffset * 1.0f / (totalHeight - visibleHeight);
                }
                if (scrollPercentage == 1.0f) {
                    mFooterDivider.setBackground(null);
                } else {
                    mFooterDivider.setBackgroundResource(17303903);
                }
            } else {
                mFooterDivider.setBackgroundResource(17303903);
            }
        }
    }
}
