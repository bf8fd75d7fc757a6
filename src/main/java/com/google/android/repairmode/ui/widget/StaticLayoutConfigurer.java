/*
 * Hooks into the collapsing toolbar's text layout building but changes nothing, so the builder's
 * settings stay as given.
 */
package com.google.android.repairmode.ui.widget;

import android.text.StaticLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;

class StaticLayoutConfigurer implements CollapsingToolbarLayout.StaticLayoutBuilderConfigurer {

    @Override
    public void configure(StaticLayout.Builder builder) {
    }
}
