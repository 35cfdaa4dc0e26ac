package com.zalnovio.app.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Pull-to-refresh around a GridView.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context) {
		// Must be InternalGridView, since setEmptyView casts the refreshable view to
		// EmptyViewMethodAccessor.
		return new InternalGridView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		return isAtEdge(getRefreshableView(), mMode);
	}

	/**
	 * Its empty view is placed inside the pull-to-refresh view, so one inflated without a
	 * parent still shows.
	 */
	private class InternalGridView extends GridView implements
			EmptyViewMethodAccessor {

		public InternalGridView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Routed through the outer view so the empty view is first moved into its holder. That
			// call comes back to setEmptyViewInternal.
			PullToRefreshGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Only reached from PullToRefreshBase.setEmptyView. Calling the overridden
			// setEmptyView here would loop.
			super.setEmptyView(emptyView);
		}
	}
}
