/*
 * Grid layout manager that, once attached to a RecyclerView, picks the span count whose column
 * width comes closest to a width from the theme. calculateSpanCount reads the attached view
 * through a weak reference. If the view has no width yet, it registers a one-shot global layout
 * listener that recomputes the count after layout and applies it. The count changes only when
 * ThemeAttributes.useColumnWidth is true. Otherwise the current count is kept.
 */
package com.mivorio.dev241078.app226431;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.ThemeAttributes;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int spanCount;
	/**
	 * Weak so the manager does not keep a detached view alive. It is cleared on detach, so
	 * calculateSpanCount then returns the count it was given.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
		recyclerViewRef = new WeakReference<>(null);
	}
	
	protected final int calculateSpanCount(int spanCount) {
		
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView==null) {

			return spanCount;
			
		} else {
			
			int viewWidth = recyclerView.getWidth();
			// A width of zero means the view has not been laid out yet, so the count is computed
			// later by the listener.
			if (viewWidth==0) {
				
				final ColumnLayoutListener onLayoutListener = new ColumnLayoutListener(recyclerView);
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onLayoutListener);
				
				return spanCount;
								
			} else {
		        
		    
				Context context = recyclerView.getContext();
				
				int spanColumnIndex = spanCount;
				if (ThemeAttributes.useColumnWidth(context)) {
			    	
					int width = recyclerView.getWidth();
					// Example: a theme width of 600 and 2 spans give a target of 300. On a
					// 1080-wide view, 2 spans give 540 (diff 240), 3 give 360 (60), 4 give 270
					// (30) and 5 give 216 (84). 84 is larger than the previous 30, so the loop
					// stops and picks 4.
					int targetColumnWidth = ThemeAttributes.getColumnWidth(context) / spanCount;
					
		    		// Starting at MAX_VALUE makes the first test count always win.
		    		int smallestDiff = Integer.MAX_VALUE;
		        	int lastDiff = Integer.MAX_VALUE;
					// Try a few larger span counts and keep the one whose column width is closest to the target
					for (int i=0; i<9; i++) {
						
						// Tries spanCount through spanCount+8, at most nine counts.
						int test = spanCount + i;
						int targetWidth = width / test;
					
						int diff = Math.abs(targetWidth - targetColumnWidth);
						if (diff<smallestDiff) {
				    			
							smallestDiff = diff;
							spanColumnIndex = test;
							
						} else if (diff>lastDiff) {
				    		
							// Per-column width shrinks as the count grows, so once the diff starts
							// rising it cannot come back down.
							break;
						}
						
						lastDiff = diff;
					}
			    }
		    	
		    	return spanColumnIndex;
			}	
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		
		super.onAttachedToWindow(view);
	
		// The reference must be stored before calculateSpanCount runs, or it would find no view
		// and keep the old count.
		recyclerViewRef = new WeakReference<>(view);
    	int spans = calculateSpanCount(spanCount);
    	setSpanCount(spans);
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		
		super.onDetachedFromWindow(view, recycler);
	
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		
		super.setSpanCount(spanCount);
		// Keeps the field in step with the grid, so each recompute starts from the current count.
		this.spanCount = spanCount;
	}

	public final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	    private RecyclerView recyclerView;
	    
	    public ColumnLayoutListener(RecyclerView recyclerView) {
	    	this.recyclerView = recyclerView;
	    }

	    @Override
	    public final void onGlobalLayout() {
	        
	    	// Can't get the target width without a width yet so this needs to get the width of view
	    	View view =  recyclerView;
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            // Removing itself first makes the listener run only once. Versions below Jelly
	            // Bean only offer the older method name.
	            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        
	        // Uses the outer manager's current spanCount, now that the view has a width.
	        int spans = calculateSpanCount(spanCount);
	    	((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spans);
	    }
	}
}
