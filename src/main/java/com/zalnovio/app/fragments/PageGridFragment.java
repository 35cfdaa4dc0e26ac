/*
 * Base for grid pages that show a tab's list data in a pull-to-refresh grid with endless loading.
 * onCreate resolves the tab's BaseListData from the activity's page controller and registers as
 * its observer. Subclasses supply the layouts and must assign mAdapter before any data change
 * arrives. GridPageAdapter.cacheInBackground loads more by starting a fetch and blocking on mLock
 * until onDataChanged releases it. onDataChanged then refreshes the adapter on the UI thread,
 * stops or resumes appending according to EOF, and ends a pull-to-refresh; onRefresh starts a tab
 * refresh in the background and waits for that same callback.
 */
package com.zalnovio.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.ptr.PullToRefreshBase;
import com.zalnovio.app.ptr.PullToRefreshGridView;
import com.zalnovio.app.views.EndlessAdapter;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Manages the grid based list UI.
 */
public abstract class PageGridFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener<GridView>, DataObserver {

	protected static final int REFRESH_TIME_OUT = 10000;
	protected static final int GET_NEXT_ITEMS_TIME_OUT = 10000; 
	/**
	 * Starts with no permits, so a wait blocks until onDataChanged releases one for a next-items
	 * result.
	 */
	protected final Semaphore mLock = new Semaphore(0);
	protected BaseListData mPageData;
	protected EndlessAdapter mAdapter;
	protected int mPageIndex;
	protected int mTabIndex;
	protected PullToRefreshGridView mGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before getPageData runs, because it uses the index to pick the controller.
		mPageIndex = getArguments().getInt(BaseCmsPageController.KEY_PAGE_INDEX);
		mTabIndex = getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX);
		// Data already held by this instance is reused rather than looked up again.
		if (mPageData == null) {
			mPageData = (BaseListData) getPageData();
		}
		mPageData.addListener(this);
	}

	public abstract int getPageLayoutId();
	public abstract int getGridViewId();
	public abstract int getGridLoadingViewId();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(getPageLayoutId(), container, false);
		mGrid = (PullToRefreshGridView) root.findViewById(getGridViewId());
		mGrid.setOnRefreshListener(this);
		mGrid.getRefreshableView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// -1 means the subclass has no loading view for the empty grid.
		if (getGridLoadingViewId() != -1) {
			View view = inflater.inflate(getGridLoadingViewId(), container, false);
			if (view != null) {
				mGrid.getRefreshableView().setEmptyView(view);
			}
		}

		// Stamps the data with the current time each time the view is built.
		mPageData.setLastViewed(System.currentTimeMillis());
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPageData.removeListener(this);
	}

	protected ItemData getPageData() {
		int tabIndex = getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX);
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);
		return controller.getTabData(tabIndex);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		// Wakes cacheInBackground, which waits on mLock while the next items load.
		if (requestType == AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS) {
			mLock.release();
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				if(mPageData.isEOF()) {
					mAdapter.stopAppending();
				} else {
					mAdapter.restartAppending();
				}
				if (mGrid.isRefreshing()) {
					mGrid.onRefreshComplete();
				}
			}
		});
		
	}

	protected class GridPageAdapter extends EndlessAdapter {

		public GridPageAdapter(Context context, ListAdapter wrapped,
				int pendingResource) {
			super(context, wrapped, pendingResource);
		}

		@Override
		protected void appendCachedData() {

		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean res = false;
			if (!mPageData.isEOF()) {
				int numberOfItemsBefore = mPageData.getItems().size();					
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						PagesManager.getInstance().getNextItems(
								mPageData.getCallbackContext(), mPageData);							
					}
				}).start();
				
				try {
					// Returns after a release or after 10 seconds; its result is not used, and the
					// item count below decides the outcome.
					mLock.tryAcquire(GET_NEXT_ITEMS_TIME_OUT,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
				// No new items after the wait, e.g. 20 items both before and after, is reported to
				// EndlessAdapter as a failure by throwing.
				if (numberOfItemsBefore == mPageData.getItems().size()) {
					throw new Exception();
				}
				
				// True tells the adapter that more pages remain.
				res = !mPageData.isEOF();
			}
			return res;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) {
				PagesManager.getInstance().refreshPageTab(mPageData.getCallbackContext(),mPageData);
				return null;
			}
			
		};
		task.execute();
	}
}
