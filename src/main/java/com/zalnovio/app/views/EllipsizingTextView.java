package com.zalnovio.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that, when its text takes more lines than its max lines, shows only what fits and
 * ends the last line with an ellipsis; spans (links) of the shown part are kept. Raising the max
 * lines again shows the whole text. It also tells a listener its new size, once the text is laid
 * out, so the caller can read the line count.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	private OnSizeChangedListener mOnSizeChangedListener;
	private CharSequence mFullText;
	private boolean mStale = true;
	/**
	 * This is true while resetText sets the cut text, so onTextChanged keeps the full text.
	 */
	private boolean mProgrammaticChange;
	private int mLastWidth = -1;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		mStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!mProgrammaticChange) {
			mFullText = text;
			mStale = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This is the width the text can take inside the compound padding. The text is cut again
		// only when this width is known and the text, max lines or width changed.
		int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width > 0 && (mStale || width != mLastWidth)) {
			mLastWidth = width;
			mStale = false;
			if (resetText(width)) {
				// The shown text changed, so it is measured again.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h);
		}
	}

	/**
	 * Shows the full text, or its start with an ellipsis when it needs more than the max lines.
	 *
	 * @return true when the shown text changed
	 */
	private boolean resetText(int width) {
		if (mFullText == null) {
			return false;
		}
		CharSequence shown = mFullText;
		// The layout is built with this view's paint and line spacing, so its line count is the
		// one shown.
		Layout layout = createLayout(mFullText, width);
		// TextView keeps the max lines set from XML or code; -1 means a max height in pixels.
		int maxLines = getMaxLines();
		if (maxLines > 0 && maxLines != Integer.MAX_VALUE && layout.getLineCount() > maxLines) {
			// Keep the text of the allowed lines, then drop characters from its end until the text
			// with the ellipsis fits in them; trailing spaces are dropped so the ellipsis follows
			// a word.
			int end = layout.getLineEnd(maxLines - 1);
			SpannableStringBuilder cut;
			do {
				while (end > 0 && Character.isWhitespace(mFullText.charAt(end - 1))) {
					end--;
				}
				cut = new SpannableStringBuilder(mFullText.subSequence(0, end)).append(ELLIPSIS);
				end--;
			} while (end > 0 && createLayout(cut, width).getLineCount() > maxLines);
			shown = cut;
		}
		// When the characters are the same, setText is skipped, so no new layout pass follows.
		if (shown.toString().equals(getText().toString())) {
			return false;
		}
		mProgrammaticChange = true;
		try {
			setText(shown);
		} finally {
			mProgrammaticChange = false;
		}
		return true;
	}

	private Layout createLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
