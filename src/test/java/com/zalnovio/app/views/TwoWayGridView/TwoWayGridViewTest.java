package com.zalnovio.app.views.TwoWayGridView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnovio.app.views.IQuickReturnView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TwoWayGridViewTest {

	private Activity mActivity;
	private TwoWayGridView mGrid;
	private ArrayAdapter<String> mAdapter;
	private final List<Integer> mClicks = new ArrayList<Integer>();

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mGrid = new TwoWayGridView(mActivity);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			items.add("item " + i);
		}
		mAdapter = new ArrayAdapter<String>(mActivity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = convertView != null ? (TextView) convertView : new TextView(mActivity);
				view.setText(getItem(position));
				view.setMinHeight(100);
				view.setMinWidth(100);
				return view;
			}
		};
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				mClicks.add(position);
			}
		});
	}

	private void layout() {
		mGrid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		mGrid.layout(0, 0, 300, 400);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		mGrid.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void tapReportsTheItemUnderIt() {
		mGrid.setNumColumns(3);
		layout();
		// Cells are 100 x 100: the second row's third cell holds item 5.
		tap(250, 150);
		assertEquals(1, mClicks.size());
		assertEquals(5, (int) mClicks.get(0));
	}

	@Test
	public void dragScrollsAndTapsReportTheShownItem() {
		mGrid.setNumColumns(3);
		final List<String> scrolls = new ArrayList<String>();
		mGrid.setQuickReturnListener(new IQuickReturnView.QuickReturnListener() {
			@Override
			public void onScroll(float offset, boolean listGoesUp) {
				scrolls.add((listGoesUp ? "up " : "down ") + (int) offset);
			}

			@Override
			public void onScrollDown() {
				scrolls.add("turn");
			}
		});
		layout();
		touch(MotionEvent.ACTION_DOWN, 150, 350);
		touch(MotionEvent.ACTION_MOVE, 150, 300);
		touch(MotionEvent.ACTION_MOVE, 150, 150);
		touch(MotionEvent.ACTION_UP, 150, 150);
		// A drag is no click.
		assertTrue(mClicks.isEmpty());
		assertTrue(mGrid.getFirstVisiblePosition() >= 3);
		// The quick return listener saw one turn, then the content going up by the distance so far.
		assertEquals("turn", scrolls.get(0));
		// The drag starts past the touch slop, at 300: the content went up by 150.
		assertEquals(1, java.util.Collections.frequency(scrolls, "turn"));
		assertEquals("up 150", scrolls.get(scrolls.size() - 1));
		mGrid.setSelection(9);
		layout();
		assertEquals(9, mGrid.getFirstVisiblePosition());
		tap(50, 50);
		assertEquals(9, (int) mClicks.get(0));
	}

	@Test
	public void scrollStopsAtTheEnd() {
		mGrid.setNumColumns(3);
		layout();
		mGrid.setSelection(29);
		layout();
		// 10 rows of 100 in 400 pixels: the last four rows are shown.
		assertEquals(18, mGrid.getFirstVisiblePosition());
		assertEquals(12, mGrid.getChildCount());
	}

	@Test
	public void horizontalGridFillsColumnsAndScrollsSideways() {
		mGrid.setScrollDirectionPortrait(TwoWayGridView.SCROLL_HORIZONTAL);
		mGrid.setNumRows(2);
		layout();
		// Rows are 200 high, columns 100 wide: item 3 is in the second column, second row.
		tap(150, 300);
		assertEquals(3, (int) mClicks.get(0));
		touch(MotionEvent.ACTION_DOWN, 250, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 20, 100);
		touch(MotionEvent.ACTION_UP, 20, 100);
		assertTrue(mGrid.getFirstVisiblePosition() >= 2);
	}

	@Test
	public void emptyViewStandsInWhileTheAdapterIsEmpty() {
		View empty = new View(mActivity);
		mGrid.setEmptyView(empty);
		assertEquals(View.GONE, empty.getVisibility());
		mAdapter.clear();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, mGrid.getVisibility());
		mAdapter.add("again");
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, mGrid.getVisibility());
	}
}
