/*
 * Grid layout manager that, on large screens, raises the column count so each column stays close
 * to the width it would have if the whole screen held the requested span count. The count is
 * recalculated when the manager is attached to a RecyclerView. If the view has no width yet, a
 * one-shot global layout listener repeats the calculation after layout. The RecyclerView is held
 * only weakly and is cleared on detach.
 */
package com.peldetor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerView =
		new WeakReference<> (null);
	/**
	 * Mirrors the base class span count, because the setSpanCount override is its only writer; the
	 * attach-time calculation starts from this value.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager (Context context, int spanCount) {
		super (context, spanCount);
	}

	@Override
	public void setSpanCount (int spanCount) {
		super.setSpanCount (spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow (RecyclerView recyclerView) {
		super.onAttachedToWindow (recyclerView);
		this.recyclerView = new WeakReference<> (recyclerView);
		// setSpanCount stores the result in spanCount, so any later calculation starts from the
		// count this one produced.
		setSpanCount (this.calculateSpanCount (this.spanCount));
	}

	@Override
	public void onDetachedFromWindow (
		RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow (recyclerView, recycler);
		this.recyclerView = new WeakReference<> (null);
	}

	protected final int calculateSpanCount (int spanCount) {
		RecyclerView recyclerView = this.recyclerView.get();
		Context context;
		int divisor;
		int recyclerWidth;
		int gapSize = Integer.MAX_VALUE;
		int smallestGapSize = Integer.MAX_VALUE;
		int newSpanCount = spanCount;

		if (recyclerView == null) {
			return spanCount;
		}

		if (recyclerView.getWidth() == 0) {
			// Not laid out yet; recalculate once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener (
				new SpanCountUpdater (recyclerView));
			return spanCount;
		}

		context = recyclerView.getContext();
		if (DisplayUtils.isLargeScreen (context)) {
			recyclerWidth = recyclerView.getWidth();
			// This is the target column width. With a 1200 px screen and 2 spans it is 600. For an
			// 1800 px RecyclerView the loop tries 2 columns (900, gap 300), then 3 (600, gap 0),
			// then 4 (450, gap 150). The gap grows at that point, so 3 is returned. At most nine
			// counts are tried.
			divisor = DisplayUtils.getScreenWidth (context) / spanCount;
			for (int i = 0; i < 9; ++i) {
				int newSpanCount_gapSize =
					Math.abs ((recyclerWidth / (spanCount + i)) - divisor);
				boolean isDecreasing = newSpanCount_gapSize < smallestGapSize;
				if (isDecreasing) {
					smallestGapSize = newSpanCount_gapSize;
					newSpanCount = spanCount + i;
				} else {
					// Stop once the gap grows again
					if (newSpanCount_gapSize > gapSize) {
						return newSpanCount;
					}
				}
				gapSize = newSpanCount_gapSize;
			}
			return newSpanCount;
		} else {
			return spanCount;
		}
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener  {
		private RecyclerView recyclerView;

		public SpanCountUpdater (RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			RecyclerView view = this.recyclerView;
			// The listener removes itself first so that it runs only once. Below Jelly Bean only
			// the older removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener (this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener (this);
			}

			((GridLayoutManager) this.recyclerView.getLayoutManager())
				.setSpanCount (
					ColumnGridLayoutManager.this.calculateSpanCount (
						ColumnGridLayoutManager.this.spanCount));
		}
	}
}
