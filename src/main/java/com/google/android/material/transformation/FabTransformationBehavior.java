/*
 * Abstract coordinator behavior that throws when its child view is GONE and gives the view a
 * default bottom dodge-inset edge when it is attached to layout params. Both overrides are final,
 * so subclasses keep this dependency check and attachment setup unchanged.
 */
package com.google.android.material.transformation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams;

@Deprecated
public abstract class FabTransformationBehavior extends ExpandableTransformationBehavior {
   public FabTransformationBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public FabTransformationBehavior() {
   }

   @Override
   public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
      // The dependency check doubles as the place that rejects a GONE child. It never declares a
      // dependency itself, so it returns false for visible and invisible children alike.
      if (child.getVisibility() == 8) {
         throw new IllegalStateException("This behavior cannot be attached to a GONE view. Set the view to INVISIBLE instead.");
      }

      return false;
   }

   @Override
   public final void onAttachedToLayoutParams(LayoutParams params) {
      // The edge is filled in only when none is set, so an edge already chosen in XML or code is
      // kept.
      if (params.dodgeInsetEdges == 0) {
         // Gravity.BOTTOM
         params.dodgeInsetEdges = 80;
      }

   }
}
