/*
 * Forwards each RecyclerView scroll callback, both state changes and position changes, to the
 * fragment's updateFooterScrollIndicator. The footer indicator is therefore refreshed while the
 * list moves and again when it settles.
 */
package com.google.android.repairmode.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** OnScrollListener for recyclerview scroll events. */
public final class FooterScrollListener extends RecyclerView.OnScrollListener {

    private final CollapsingToolbarBasePreferenceFragment fragment;

    public FooterScrollListener(CollapsingToolbarBasePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        fragment.updateFooterScrollIndicator();
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        fragment.updateFooterScrollIndicator();
    }
}
