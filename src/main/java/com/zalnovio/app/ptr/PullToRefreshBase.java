package com.zalnovio.app.ptr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalnovio.app.R;

/**
 * A refreshable view with a LoadingLayout header hidden above it (below it in
 * PULL_UP_TO_REFRESH mode). Pulling the view away from its edge reveals the header; letting go
 * once the header is fully shown keeps it shown in the refreshing state and calls the listener's
 * onRefresh, until onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * From the ptrMode attribute: pullUpFromBottom (2) is PULL_UP_TO_REFRESH, anything else
	 * PULL_DOWN_TO_REFRESH.
	 */
	public static enum Mode {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * PULL_TO_REFRESH while the header shows no more than its height, RELEASE_TO_REFRESH once
	 * pulled past it, REFRESHING from release until onRefreshComplete.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	protected final Mode mMode;
	private final T mRefreshableView;
	private final FrameLayout mRefreshableViewHolder;
	private final LoadingLayout mHeader;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsBeingDragged;
	private float mDownX, mDownY;
	/**
	 * Where the pull began; the header is shown by the distance from here.
	 */
	private float mStartY;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// A finger must move this far before a pull counts, so taps still reach the child.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PullToRefresh);
		// With the attribute unset, the default 1 gives PULL_DOWN_TO_REFRESH.
		mMode = a.getInteger(R.styleable.PullToRefresh_ptrMode, 1) == 2 ? Mode.PULL_UP_TO_REFRESH
				: Mode.PULL_DOWN_TO_REFRESH;
		// The header reads its attributes from the same array, so it must be built before recycle.
		mHeader = new LoadingLayout(context, mMode, a);
		a.recycle();

		mRefreshableView = createRefreshableView(context);
		mRefreshableViewHolder = new FrameLayout(context);
		mRefreshableViewHolder.addView(mRefreshableView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Measured once with no constraints. mHeaderHeight is fixed from here, both for the
		// padding and for the release threshold.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// The holder takes the whole height; a negative padding the header's height puts the
		// header just outside this view, and scrolling brings it in.
		LayoutParams holderParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
		if (mMode == Mode.PULL_DOWN_TO_REFRESH) {
			addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(mRefreshableViewHolder, holderParams);
			setPadding(0, -mHeaderHeight, 0, 0);
		} else {
			addView(mRefreshableViewHolder, holderParams);
			addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setPadding(0, 0, 0, -mHeaderHeight);
		}
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * True when the refreshable view shows its edge (its top, or its bottom in
	 * PULL_UP_TO_REFRESH mode), so a pull can start.
	 */
	protected abstract boolean isReadyForPull();

	/**
	 * isReadyForPull for list and grid views: no rows, or the first (last) row fully shown.
	 */
	static boolean isAtEdge(AbsListView view, Mode mode) {
		int childCount = view.getChildCount();
		// No rows means nothing to scroll, so a pull may start.
		if (childCount == 0) {
			return true;
		}
		if (mode == Mode.PULL_DOWN_TO_REFRESH) {
			// Compared against the padding, so a first row partly under the top padding does not
			// count as the edge.
			return view.getFirstVisiblePosition() == 0
					&& view.getChildAt(0).getTop() >= view.getPaddingTop();
		}
		return view.getLastVisiblePosition() == view.getCount() - 1
				&& view.getChildAt(childCount - 1).getBottom() <= view.getHeight()
						- view.getPaddingBottom();
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/**
	 * Hides the header and puts it back in the pull state.
	 */
	public void onRefreshComplete() {
		mState = PULL_TO_REFRESH;
		mHeader.reset();
		// Scroll 0 puts the header back outside the view, behind the negative padding.
		scrollTo(0, 0);
	}

	/**
	 * Shows emptyView over the refreshable view while its adapter is empty; the view is moved
	 * here from any parent it has. The refreshable view must implement EmptyViewMethodAccessor.
	 */
	public void setEmptyView(View emptyView) {
		// A view has one parent only, and addView throws if it still has one.
		ViewGroup parent = (ViewGroup) emptyView.getParent();
		if (parent != null) {
			parent.removeView(emptyView);
		}
		mRefreshableViewHolder.addView(emptyView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((EmptyViewMethodAccessor) mRefreshableView)
				.setEmptyViewInternal(emptyView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded here because children may take the rest of the gesture unless a drag
			// starts.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			break;
		}
		// Once dragging, the rest of the gesture comes to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (e.g. over an empty view).
			mDownX = ev.getX();
			mDownY = ev.getY();
			// While refreshing, the gesture is refused, so no new pull begins.
			return mState != REFRESHING;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			if (mIsBeingDragged) {
				pullTo(ev.getY());
			}
			return mIsBeingDragged;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A gesture that never became a drag leaves the scroll alone, including a running
			// refresh's header.
			if (!mIsBeingDragged) {
				return false;
			}
			mIsBeingDragged = false;
			if (mState == RELEASE_TO_REFRESH) {
				mState = REFRESHING;
				mHeader.refreshing();
				// Scrolled by exactly the header height, so the whole header stays in view while
				// refreshing.
				scrollTo(0, mMode == Mode.PULL_DOWN_TO_REFRESH ? -mHeaderHeight
						: mHeaderHeight);
				if (mOnRefreshListener != null) {
					// The listener must call onRefreshComplete later, or the header stays shown.
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				// Released before the header was fully shown, so no refresh runs and the header
				// goes back out.
				scrollTo(0, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * A pull starts when the finger has moved past the touch slop towards the header, more
	 * than sideways, while the refreshable view is at its edge and no refresh is running.
	 */
	private void startDragIfPulled(MotionEvent ev) {
		// Once dragging or while refreshing, there is nothing more to decide.
		if (mIsBeingDragged || mState == REFRESHING) {
			return;
		}
		float dy = ev.getY() - mDownY;
		if (mMode == Mode.PULL_UP_TO_REFRESH) {
			// Flipped so a positive dy always means movement towards the header.
			dy = -dy;
		}
		// E.g. with a 16 px slop, 20 px towards the header and 10 px across starts a drag. 20 px
		// towards it and 25 px across does not.
		if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
				&& isReadyForPull()) {
			mIsBeingDragged = true;
			// The pull counts from here, not from the down point, so the slop distance is not
			// shown as header.
			mStartY = ev.getY();
		}
	}

	/**
	 * Moves the header with the finger, switching to release once it is fully shown and back to
	 * pull when it is not.
	 */
	private void pullTo(float y) {
		// E.g. in pull-down mode, mStartY 100 and y 180 give 80.
		int distance = Math.round(mMode == Mode.PULL_DOWN_TO_REFRESH ? y - mStartY
				: mStartY - y);
		// Moving back past the start shows no header rather than scrolling the wrong way.
		distance = Math.max(distance, 0);
		scrollTo(0, mMode == Mode.PULL_DOWN_TO_REFRESH ? -distance : distance);
		// Strictly beyond the height: with a 60 px header, 61 switches to release and 60 stays in
		// pull.
		if (mState == PULL_TO_REFRESH && distance > mHeaderHeight) {
			mState = RELEASE_TO_REFRESH;
			mHeader.releaseToRefresh();
		} else if (mState == RELEASE_TO_REFRESH && distance <= mHeaderHeight) {
			mState = PULL_TO_REFRESH;
			mHeader.pullToRefresh();
		}
	}
}
