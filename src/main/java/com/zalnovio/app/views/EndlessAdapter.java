package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and, while appending, adds a pending row after its rows. Showing that row
 * runs cacheInBackground off the UI thread, then appendCachedData on it; appending goes on while
 * cacheInBackground returns true and stops when it throws.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	/**
	 * True while the pending row is counted as the last row.
	 */
	private boolean mKeepOnAppending;
	/**
	 * The pending row being shown; null when no load is running, so the next showing starts one.
	 */
	private View mPendingView;

	public EndlessAdapter(Context context, ListAdapter wrapped,
			int pendingResource) {
		this(context, wrapped, pendingResource, true);
	}

	public EndlessAdapter(Context context, ListAdapter wrapped,
			int pendingResource, boolean keepOnAppending) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mKeepOnAppending = keepOnAppending;
		// Changes announced by the wrapped adapter reach the list through this one.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Runs on a background thread; true keeps appending after this load.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Runs on the UI thread after a successful cacheInBackground.
	 */
	protected abstract void appendCachedData();

	public void stopAppending() {
		setKeepOnAppending(false);
	}

	public void restartAppending() {
		setKeepOnAppending(true);
	}

	private void setKeepOnAppending(boolean keepOnAppending) {
		// The row count changes with the flag, so the list is told.
		if (mKeepOnAppending != keepOnAppending) {
			mKeepOnAppending = keepOnAppending;
			notifyDataSetChanged();
		}
	}

	private boolean isPendingRow(int position) {
		// E.g. with 10 wrapped rows, position 10 is the pending row.
		return position >= mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	/**
	 * The pending row has no item: null.
	 */
	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		// No extra type is needed, since the pending row reports IGNORE_ITEM_VIEW_TYPE.
		return mWrapped.getViewTypeCount();
	}

	/**
	 * The pending row is never recycled into a wrapped row.
	 */
	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped
				.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The pending row is never enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPendingRow(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		// Only the first showing starts a load. Showings during the load return the same view.
		if (mPendingView == null) {
			mPendingView = LayoutInflater.from(mContext).inflate(
					mPendingResource, parent, false);
			// The pool, not the default serial executor: a load blocking for seconds must not hold
			// up other AsyncTasks, such as a pull-to-refresh reload.
			new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// convertView is ignored here, so the pending view is never swapped for a recycled one.
		return mPendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean mMore;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				mMore = cacheInBackground();
				return null;
			} catch (Exception e) {
				// Returned rather than thrown, so onPostExecute handles it on the UI thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (error == null) {
				appendCachedData();
			}
			// A failed load stops appending, even if restartAppending was called during it.
			mKeepOnAppending = error == null && mMore;
			// Cleared so the next showing of the pending row starts another load.
			mPendingView = null;
			// The count may change from the appended data and from the flag.
			notifyDataSetChanged();
		}
	}
}
