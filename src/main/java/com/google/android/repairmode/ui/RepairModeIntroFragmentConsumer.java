/*
 * Receives the final outcome of the install chain. When that outcome is null or false, it clears
 * mInProgress and posts the button refresh so the start can be tried again; a true outcome leaves
 * the button disabled.
 */
package com.google.android.repairmode.ui;

import java.util.function.Consumer;

public final class RepairModeIntroFragmentConsumer implements Consumer {
    public final RepairModeIntroFragment fragment;

    public RepairModeIntroFragmentConsumer(RepairModeIntroFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        RepairModeIntroFragment repairModeIntroFragment = this.fragment;
        Boolean bool = (Boolean) obj;
        if (bool == null || !bool.booleanValue()) {
            repairModeIntroFragment.mInProgress = false;
            repairModeIntroFragment.mHandler.post(
                    new RepairModeIntroFragmentRunnable(repairModeIntroFragment, 1));
        }
    }
}
