package com.zalnovio.app.pages;

import android.text.style.ClickableSpan;

/**
 * A clickable link span; Utils.setTextLinks makes one per link with newInstance and gives it the
 * link's text (such as "@name", "#tag" or a URL) through setLink.
 */
public abstract class LinkedText extends ClickableSpan {

	protected String mLink;

	public void setLink(String link) {
		mLink = link;
	}

	/**
	 * Must return a new span on each call, because every one returned is attached to the text.
	 */
	public abstract LinkedText newInstance();
}
