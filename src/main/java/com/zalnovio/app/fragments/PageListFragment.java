/*
 * Base for list pages that show a tab's list data in a pull-to-refresh list with endless loading
 * and a reload screen on failure. onCreate reads the layout direction and the indexes, then
 * resolves the tab's BaseListData from the activity's page controller. onViewCreated registers
 * this fragment as an observer of that data, and onDestroy unregisters it. Subclasses fill
 * mLayouts in createLayoutsMap, call parseLayouts to pick a layout id, and must assign mAdapter
 * before data changes arrive. ListPageAdapter.cacheInBackground starts a fetch of the next items
 * and blocks on mLock until onDataChanged releases it; onDataChanged then updates the list on the
 * UI thread and shows the reload screen when a page load fails.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.ptr.PullToRefreshBase;
import com.zalnovio.app.ptr.PullToRefreshListView;
import com.zalnovio.app.views.EndlessAdapter;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Manages the list UI.
 * 
 */
public abstract class PageListFragment extends ListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, DataObserver {
	
	protected static final int REFRESH_TIME_OUT = 10000;
	protected static final int GET_NEXT_ITEMS_TIME_OUT = 10000;
	
	protected EndlessAdapter mAdapter;
	protected BaseListData mPageListData;
	/**
	 * Maps page layout codes to layout ids; created in onCreate and filled by subclasses.
	 */
	protected HashMap<Integer, Integer> mLayouts;
	protected int mPageIndex;
	protected int mPageLayout;
	protected int mPageLayoutId;

	protected boolean mIsRtl;
	protected PullToRefreshListView mList;
	protected int mDefaultLayout = 0;
	protected int mTabIndex = 0;
	/**
	 * Starts with no permits; each next-items result releases exactly one.
	 */
	protected final Semaphore mLock = new Semaphore(0);
	RelativeLayout mEmptyContainer;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		mLayouts = new HashMap<Integer, Integer>();
		mPageIndex = getArguments().getInt(BaseCmsPageController.KEY_PAGE_INDEX);
		mTabIndex = getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX);
		if (mPageListData == null) {
			mPageListData = getPageData();
		}
	}

	protected void parseLayouts() {
		createLayoutsMap();
		// The map must be filled first, since setLayoutId reads it.
		setLayoutId();
	}

	private void setLayoutId() {
		
		Integer pageLayout = mPageLayout;
		// Example: with keys 0 and 3 and mPageLayout 5, mPageLayout becomes 0 and the id stored
		// for 0 is used.
		if (mLayouts.containsKey(pageLayout)) {
			mPageLayoutId = mLayouts.get(pageLayout);
		} else {
			mPageLayout = mDefaultLayout;
			// mLayouts must hold mDefaultLayout, or unboxing the null lookup throws
			// NullPointerException.
			mPageLayoutId = mLayouts.get(mDefaultLayout);
		}
	}

	protected abstract void createLayoutsMap();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);		
		// Registered only once the view exists, since onDataChanged touches mList and the adapter.
		mPageListData.addListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.page_pull_to_refresh_list, container, false);
		// Uses the framework's empty id; this container later holds the reload screen or a
		// progress bar.
		mEmptyContainer = (RelativeLayout) root.findViewById(android.R.id.empty);
		
		 mList =  (PullToRefreshListView) root.findViewById(R.id.page_list);
		 mList.getRefreshableView().setDivider(null);
		 mList.setOnRefreshListener(this);
		 mList.getRefreshableView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		 mPageListData.setLastViewed(System.currentTimeMillis());
		 return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPageListData.removeListener(this);
	}

	protected BaseListData getPageData() {
		int tabIndex = getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX);
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity())
		
				.getController(mPageIndex);
		return (BaseListData) controller.getTabData(tabIndex);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);
		// The controller receives the position less one, so clicked row 3 is reported as item 2.
		controller.onItemClicked(getActivity(), position - 1, true);
	}

	protected class ListPageAdapter extends EndlessAdapter {

		public ListPageAdapter(Context context, ListAdapter wrapped,
				int pendingResource) {
			super(context, wrapped, pendingResource);
		}

		public ListPageAdapter(Context context, ListAdapter wrapped,
				int pendingResource, boolean runInBackground) {
			super(context, wrapped, pendingResource, runInBackground);

		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean res = false;
			if (!mPageListData.isEOF()) {
				int numberOfItemsBefore = mPageListData.getItems().size();					
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						PagesManager.getInstance().getNextItems(
								mPageListData.getCallbackContext(), mPageListData);							
					}
				}).start();
				
				try {
					// Returns on a release or after 10 seconds; the return value is ignored, and
					// the item count decides the outcome.
					mLock.tryAcquire(GET_NEXT_ITEMS_TIME_OUT,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// An unchanged count after the wait, e.g. 15 items both before and after, is
				// thrown to EndlessAdapter as a failure.
				if (numberOfItemsBefore == mPageListData.getItems().size()) {
					throw new Exception();
				}
				
				// True while more items remain to be fetched.
				res = !mPageListData.isEOF();
			}
			return res;
		}

		@Override
		protected void appendCachedData() {

		}
	}

	@Override
	public void onDataChanged(final int resultType ,final int requestType) {
		// Wakes cacheInBackground, which waits on mLock while the next items load.
		if (requestType == AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS) {
			mLock.release();
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				if(mPageListData.isEOF()) {
					mAdapter.stopAppending();
				} else {
					mAdapter.restartAppending();
				}
				if (mList.isRefreshing()) {
					mList.onRefreshComplete();
				}
				
				// On a failed request, offer a reload screen
				if ((resultType != AppManager.RESULT_TYPE_SUCCESS) && (
						(requestType == AppManager.PAGE_ACTIONS_SELECT_PAGE) ||
						(requestType == AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE) ||
						((requestType == AppManager.PAGE_ACTIONS_REFRESH_PAGE) && (mAdapter.getCount() == 0))
					) 
					) {
					// Example: a failed refresh with 10 rows keeps the list, while the same
					// failure with 0 rows shows the reload screen; failed select-page and
					// open-new-page requests show it in either case.
					showRetryFrag();
				}
			}
		});
	}

	private void showRetryFrag() {
		mEmptyContainer.removeAllViews();
		// Because a parent is given, inflate attaches the layout and returns mEmptyContainer
		// itself, so the texts and colours below are applied within that container.
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.reload_list, mEmptyContainer);
		
		AQuery reloadListAq = new AQuery(getActivity(), v);
		reloadListAq.id(R.id.reload_title).text(LocalizationManager
				.getInstance().getTranslatedString("ErrorHandleTitle", null));
		reloadListAq.id(R.id.reload_subTitle)
				.text(LocalizationManager.getInstance().getTranslatedString(
						"ErrorHandleSubTitle", null));
		reloadListAq.id(R.id.reload_btn).text(
				LocalizationManager.getInstance().getTranslatedString(
						"ErrorHandleReloadButtonTitle", null));
		reloadListAq.id(R.id.reload_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Swaps the reload screen for a progress bar while the refresh runs; the result
				// comes back through onDataChanged, which shows the reload screen again if the
				// refresh fails on an empty list.
				mEmptyContainer.removeAllViews();
				getActivity().getLayoutInflater().inflate(
						R.layout.empty_progress_bar, mEmptyContainer);
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params) {
						PagesManager.getInstance().refreshPageTab(mPageListData.getCallbackContext(),mPageListData);
						return null;
					}
					
				};
				task.execute();
			}
		});
		
		LayoutApplier.getInstance().applyColors(v);
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Runs the tab refresh off the UI thread; onDataChanged ends the refresh indicator when
		// the result arrives.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) {
				PagesManager.getInstance().refreshPageTab(mPageListData.getCallbackContext(),mPageListData);
				return null;
			}
			
		};
		task.execute();
		
	}
	
	@Override
	public void onPause() {
		// Ends any pull-to-refresh in progress before the fragment pauses.
		mList.onRefreshComplete();
		super.onPause();
	}
	
}
