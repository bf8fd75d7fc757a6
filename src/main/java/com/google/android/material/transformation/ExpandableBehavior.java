/*
 * A deprecated CoordinatorLayout behavior that leaves the dependency test to subclasses through
 * layoutDependsOn. On a child's first layout it runs that test over each dependency the parent
 * reports, then lets the parent position the child.
 */
package com.google.android.material.transformation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

@Deprecated
public abstract class ExpandableBehavior extends CoordinatorLayout.Behavior<View> {
    public ExpandableBehavior() {
    }

    public ExpandableBehavior(Context context, AttributeSet attrs) {
    }

    /**
     * A null dependency fails at getClass with a NullPointerException; any other dependency
     * reaches the ClassCastException.
     */
    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // No dependency can be handled as an expandable widget here.
        dependency.getClass();
        throw new ClassCastException();
    }

    @Override
    public final boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Runs only before the child's first layout, and the results are discarded; returning
        // false tells CoordinatorLayout to lay the child out itself.
        if (!child.isLaidOut()) {
            List<View> dependencies = parent.getDependencies(child);
            int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                layoutDependsOn(parent, child, dependencies.get(i));
            }
        }
        return false;
    }

    @Override
    public abstract boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency);
}
