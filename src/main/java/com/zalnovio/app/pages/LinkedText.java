package com.zalnovio.app.pages;

import android.text.style.ClickableSpan;

/**
 * A clickable link span over a piece of text. Each link gets its own instance through
 * {@link #newInstance()}, and the link it opens is kept in {@link #mLink}.
 */
public abstract class LinkedText extends ClickableSpan {

	/**
	 * Null until setLink is called; each span holds one link.
	 */
	protected String mLink;

	public void setLink(String link) {
		mLink = link;
	}

	/**
	 * @return a new span of the same kind, for the next link
	 */
	public abstract LinkedText newInstance();
}
