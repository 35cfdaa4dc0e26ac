/*
 * Callback the host activity implements to receive tapped page indexes.
 */
package com.zalnovio.app.fragments.nav;

public interface NavigationListener {

	public abstract void onPageClicked(int position);

}
