/*
 * Lays out calendar items as a linear list, but smooth scrolling uses a custom linear smooth
 * scroller.
 */
package com.google.android.material.datepicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

class SmoothCalendarLayoutManager extends LinearLayoutManager {
   @Override
   public final void smoothScrollToPosition(RecyclerView recyclerView, int position) {
      LinearSmoothScroller smoothScroller = new SmoothCalendarLayoutManager$1(recyclerView.getContext());
      // The target must be set before startSmoothScroll hands the scroller to the RecyclerView.
      smoothScroller.mTargetPosition = position;
      this.startSmoothScroll(smoothScroller);
   }

   public SmoothCalendarLayoutManager(int orientation) {
      super(orientation);
   }
}
