package com.zalnovio.app.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The ListView has the id android.R.id.list, so a
 * ListFragment finds it, and one empty header row, so list positions count from 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		// Must implement EmptyViewMethodAccessor, since setEmptyView casts to it.
		ListView list = new InternalListView(context);
		list.setId(android.R.id.list);
		// This header row counts in getFirstVisiblePosition, so in pull-down mode isAtEdge tests
		// it. It is not selectable, so taps on it do nothing.
		list.addHeaderView(new View(context), null, false);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		return isAtEdge(getRefreshableView(), mMode);
	}

	/**
	 * Its empty view (as ListFragment sets it) is placed inside the pull-to-refresh view.
	 */
	private class InternalListView extends ListView implements
			EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Routed through the outer view so the empty view is first moved into its holder,
			// which then calls setEmptyViewInternal.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Reached only from PullToRefreshBase. Calling the overridden setEmptyView here would
			// loop.
			super.setEmptyView(emptyView);
		}
	}
}
