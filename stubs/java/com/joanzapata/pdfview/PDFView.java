/*
 * Plain stand-in for PDFView of the android-pdf-viewer library (com.joanzapata.pdfview), a native
 * PDF renderer that is not served. It renders nothing of the document: it reads the file, counts
 * its pages (its page objects, else the largest /Count of its page tree), reports them to the
 * listeners, and draws a blank page with "page / pages" on it. With swipe enabled, a tap on the
 * right half shows the next page, on the left half the previous one.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	private static final String TAG = "PDFView";
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPageCount;
	private int mPage;
	private boolean mSwipe;
	private OnPageChangeListener mOnPageChange;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the settings of showing the file, applied by their load()
	 */
	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	private void showPage(int page) {
		mPage = Math.max(0, Math.min(page, mPageCount - 1));
		invalidate();
		if (mOnPageChange != null) {
			mOnPageChange.onPageChanged(mPage + 1, mPageCount);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSwipe || mPageCount == 0) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int next = mPage + (event.getX() > getWidth() / 2f ? 1 : -1);
			if (next >= 0 && next < mPageCount) {
				showPage(next);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageCount == 0) {
			return;
		}
		int margin = getWidth() / 12;
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getResources().getDisplayMetrics().density * 16);
		canvas.drawText((mPage + 1) + " / " + mPageCount, getWidth() / 2f, getHeight() / 2f, mPaint);
	}

	/**
	 * @return the number of pages of the PDF text, or 0 when it is not a PDF
	 */
	static int countPages(String pdf) {
		if (!pdf.startsWith("%PDF-")) {
			return 0;
		}
		int pages = 0;
		Matcher page = PAGE.matcher(pdf);
		while (page.find()) {
			pages++;
		}
		if (pages == 0) {
			// Page objects packed in compressed object streams: the page tree's count
			Matcher count = COUNT.matcher(pdf);
			while (count.find()) {
				pages = Math.max(pages, Integer.parseInt(count.group(1)));
			}
		}
		return pages;
	}

	/**
	 * The settings of showing one file.
	 */
	public class Configurator {

		private final File mFile;
		private int mDefaultPage;
		private boolean mEnableSwipe;
		private OnLoadCompleteListener mOnLoad;
		private OnPageChangeListener mOnPageChangeListener;

		private Configurator(File file) {
			mFile = file;
		}

		public Configurator defaultPage(int page) {
			mDefaultPage = page;
			return this;
		}

		/**
		 * The stand-in draws no minimap either way.
		 */
		public Configurator showMinimap(boolean show) {
			return this;
		}

		public Configurator enableSwipe(boolean enable) {
			mEnableSwipe = enable;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener listener) {
			mOnLoad = listener;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener listener) {
			mOnPageChangeListener = listener;
			return this;
		}

		/**
		 * Reads the file and shows its default page; a file that can't be read or isn't a PDF shows
		 * nothing and reports no load.
		 */
		public void load() {
			int pages;
			try {
				// The file is read on the calling thread and load is reported at once; the library
				// decodes in the background and reports later.
				pages = countPages(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				Log.e(TAG, "Can't read " + mFile, e);
				pages = 0;
			}
			mPageCount = pages;
			mSwipe = mEnableSwipe;
			mOnPageChange = mOnPageChangeListener;
			if (pages == 0) {
				invalidate();
				return;
			}
			if (mOnLoad != null) {
				mOnLoad.loadComplete(pages);
			}
			showPage(mDefaultPage);
		}
	}
}
