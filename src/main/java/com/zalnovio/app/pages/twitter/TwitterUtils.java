/*
 * Turns tagged tweet text into HTML links, shows that text in a TextView with colored, clickable
 * spans, and sends each click to the right screen. processDescription rewrites bracket markup such
 * as [twit=name]...[/twit], [url]...[/url] and [trend]...[/trend] into anchor strings, using
 * replace and processSubLink. setTextLinks then calls buildLinkedText, which swaps each URLSpan
 * for its own LinkedText copy made by newInstance. A click on a TwitterLinkedText reaches
 * onLinkPressed: "@" links open a user feed, "#" links open a query feed, and any other link opens
 * the internal browser.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.concurrent.Semaphore;

public class TwitterUtils
{
	private static final String TWITTER_REPLACEMENT_KEY_USER = "twit";
	private static final String TWITTER_REPLACEMENT_KEY_LINK = "url";
	private static final String TWITTER_REPLACEMENT_KEY_TREND = "trend";

	/**
	 * In each template, %1$s is the value after "=" in the opening tag, %2$s is the text between
	 * the tags, and %3$s is the style string placed inside the anchor tag.
	 */
	private static final String TWITTER_REPLACEMENT_USER = "<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://twitter.com/%1$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	private static final String TWITTER_REPLACEMENT_LINK = "<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"%2$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	private static final String TWITTER_REPLACEMENT_TREND = "<a href=\"#%1$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://mobile.twitter.com/searches?q=#%1$s\" class=\"LinkURL slide\"%3$s>#%1$s</a>";

	public static class TwitterLinkedText extends LinkedText
	{
		// Clicks closer together than this are ignored
		private static final int TIME_TO_PASS_CLICK = 300;
		/**
		 * These are static, so the debounce covers every twitter link at once; the semaphore lets
		 * only one click read and update the timestamp at a time.
		 */
		private static long mItemClickTimeStamp = 0;
		private static Semaphore mItemClickSemaphore = new Semaphore(1);

		private FragmentActivity	mActivity;
		private ITwitterController	mController;


		public TwitterLinkedText(FragmentActivity activity, ITwitterController controller)
		{
			mActivity = activity;
			mController = controller;
		}


		@Override
		public void onClick(View widget)
		{
			try {
				mItemClickSemaphore.acquire();
				long timeStamp = System.currentTimeMillis();
				// With a last accepted click at t=800 and a new one at t=1000, the gap is 200,
				// which is not over 300, so the click is dropped. Only accepted clicks move the
				// timestamp, and a click whose wait is interrupted is also dropped.
				if (timeStamp - mItemClickTimeStamp > TIME_TO_PASS_CLICK) {
					TwitterUtils.onLinkPressed(mActivity, mController, mLink);
					mItemClickTimeStamp = timeStamp;
				}
				mItemClickSemaphore.release();
			}
			catch (InterruptedException ex) {
				// Do nothing - things went bad
			}
		}


		@Override
		public LinkedText newInstance()
		{
			// buildLinkedText calls this once per link, so each span has its own mLink while all
			// of them share the activity and controller.
			return new TwitterLinkedText(mActivity, mController);
		}
	}


	public static void setTextLinks(TextView textView, String text, LinkedText linkedText, View container)
	{
		// Blank text hides the view instead of leaving an empty line.
		if (Utils.Strings.isBlankString(text)) {
			textView.setVisibility(View.GONE);
		}
		else {
			SpannableString spannableString = buildLinkedText(text, linkedText, container);

			textView.setText(spannableString);
			textView.setVisibility(View.VISIBLE);
		}
	}


	private static SpannableString buildLinkedText(String text, LinkedText linkedText, View container)
	{
		int bgColor = LayoutApplier.getInstance().getDefaultBgColorForView(container);
		int linkColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt");

		// Html.fromHtml strips the tags and keeps anchors as URLSpans. If it yields none, the raw
		// text, not the HTML-decoded text, is used and Linkify finds the web URLs.
		SpannableString spannableString = new SpannableString(Html.fromHtml(text));

		URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);

		// no HTML links found - detect plain web URLs in the raw text instead
		if (spans == null || spans.length == 0) {
			spannableString = new SpannableString(text);
			Linkify.addLinks(spannableString, Linkify.WEB_URLS);
			spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
		}

		for (URLSpan span : spans) {

			int start = spannableString.getSpanStart(span);
			int end = spannableString.getSpanEnd(span);
			// The plain URLSpan is removed so that only the LinkedText handles the click; its URL
			// moves to the new span, which is colored with the link color over the container's
			// background.
			spannableString.removeSpan(span);
			LinkedText link = linkedText.newInstance();
			link.setLink(span.getURL());

			spannableString.setSpan(link, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new BackgroundColorSpan(bgColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannableString;
	}


	public static String processDescription(String description)
	{
		return processDescription(description, null);
	}


	public static String processDescription(String description, String style)
	{
		// A blank description is returned unchanged. A blank style becomes "" so that
		// String.format does not insert "null". If a later pass throws, the result of the earlier
		// passes is still kept.
		if (!Utils.Strings.isBlankString(description)) {
			if (Utils.Strings.isBlankString(style)) {
				style = "";
			}

			String processed = description;
			try {
				processed = replace(processed, TWITTER_REPLACEMENT_KEY_USER, TWITTER_REPLACEMENT_USER, style);
				processed = replace(processed, TWITTER_REPLACEMENT_KEY_LINK, TWITTER_REPLACEMENT_LINK, style);
				processed = replace(processed, TWITTER_REPLACEMENT_KEY_TREND, TWITTER_REPLACEMENT_TREND, style);
			}
			catch (Exception ex) {
				Utils.Log.e("TwitterUtils", "processDescription", ex);
			}
			description = processed;
		}
		return description;
	}


	private static String replace(CharSequence text, String tag, String replacement, String style)
	{
		// The open tag has no closing bracket, so it matches both "[url]" and "[twit=bob]".
		String openTag = "[" + tag;
		String closeTag = "[/" + tag + "]";

		int index = 0;

		StringBuilder s = new StringBuilder(text);

		if (!TextUtils.isEmpty(text)) {
			int start = 0;
			int end = 0;
			String sub = null;

			while ((index >= 0) && ((start = s.indexOf(openTag, index)) >= 0) && ((end = s.indexOf(closeTag, start)) > 0)) {
				end += closeTag.length();

				sub = s.substring(start, end);
				sub = processSubLink(sub, replacement, style);

				s.replace(start, end, sub);

				// Start the next loop from the next character after sub
				index = start + sub.length();
			}
		}

		return s.toString();
	}


	private static String processSubLink(CharSequence subLink, String replacement, String style)
	{
		String sub = subLink.toString();

		// The first "]" ends the opening tag and the last "[" starts the closing tag. For
		// "[twit=bob]@bob[/twit]", subParam is "bob" and subText is "@bob"; a tag with no "="
		// leaves subParam null.
		int openTagEnd = sub.indexOf("]");
		int closeTagStart = sub.lastIndexOf("[");

		String subParam = null;
		int equal = sub.indexOf("=");
		if ((equal > 0) && (equal < openTagEnd)) {
			subParam = sub.substring(equal + 1, openTagEnd);
		}

		String subText = sub.substring(openTagEnd + 1, closeTagStart);
		return String.format(replacement, subParam, subText, style);
	}


	// This function will retrieve the user id from the account name.
	public static String parseUserAccountName(String userNameWithId)
	{
		// Keeps the text before the first "@": "bob@x" gives "bob", "@bob" gives "", and text with
		// no "@" comes back unchanged.
		String name = userNameWithId;
		if (!Utils.Strings.isBlankString(name)) {
			int index = name.indexOf('@');
			if (index >= 0) {
				name = name.substring(0, index);
			}
		}
		return name;
	}


	// This function will retrieve the user name in the display name string.
	public static String parseUserDisplayName(String userNameWithId)
	{
		String name = userNameWithId;
		if (!Utils.Strings.isBlankString(name)) {
			// Takes the text between the first "(" and the first ")": "Bob (bobs)" gives "bobs".
			int s = name.indexOf('(');
			if (s >= 0) {
				int e = name.indexOf(')');
				if (e >= 0) {
					name = name.substring(s + 1, e);
				}
			}
		}
		return name;
	}


	public static void onLinkPressed(FragmentActivity activity, ITwitterController controller, String link)
	{
		if (!Utils.Strings.isBlankString(link)) {

			// The prefix is dropped before the feed opens, so "#news" becomes a TYPE_QUERY feed
			// for "news"; the controller is used only on this path.
			boolean isUser = link.startsWith("@");
			boolean isLink = link.startsWith("#");

			if (!isUser && !isLink) {
				Utils.Navigation.openInternalBrowser(activity, link, true);
			}
			else {
				int type = isUser ? ITwitterPageData.ITwitterFeedData.TYPE_USER : ITwitterPageData.ITwitterFeedData.TYPE_QUERY;
				String data = link.substring(1);
				controller.openNextFeed(activity, type, data);
			}
		}
	}


	public static void onFollowPressed(FragmentActivity activity, String name)
	{
		// The name is added to the profile URL as given, without encoding.
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + name));
		activity.startActivity(in);
	}

}
