/*
 * Contract for views that accept an empty view through both an internal setter and a public one.
 */
package com.zalnovio.app.ptr;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyViewInternal(View emptyView);
	public void setEmptyView(View emptyView);
}
