package com.zalnovio.app.fragments;

/**
 * Told by ItemData each time its data is set.
 */
public interface DataObserver {
	/**
	 * The two ints are ItemData's own, and this interface gives them no meaning.
	 */
	void onDataChanged(int resultType, int requestType);
}
