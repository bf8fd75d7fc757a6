package com.google.android.repairmode.ui.widget;

import android.text.StaticLayout;

import com.google.android.material.internal.StaticLayoutBuilderConfigurer;

class StaticLayoutConfigurer implements StaticLayoutBuilderConfigurer {

    @Override
    public void configure(StaticLayout.Builder builder) {
    }
}
