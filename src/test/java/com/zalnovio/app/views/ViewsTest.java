package com.zalnovio.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.zalnovio.app.layout.LayoutApplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	private static final String LONG_TEXT = "One two three four five six seven eight nine ten eleven twelve "
			+ "thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two";

	private Activity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void layout(View view, int width, int height) {
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, -2));
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				height < 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
						: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, view.getMeasuredHeight());
	}

	@Test
	public void ellipsizingTextCutsAtItsLineLimitAndComesBack() {
		EllipsizingTextView text = new EllipsizingTextView(mActivity);
		text.setText(LONG_TEXT);
		layout(text, 200, -1);
		assertTrue(text.getLayout().getLineCount() > 2);

		text.setMaxLines(2);
		layout(text, 200, -1);
		String shown = text.getText().toString();
		assertTrue(shown, shown.endsWith("\u2026"));
		assertTrue(LONG_TEXT.startsWith(shown.substring(0, shown.length() - 1)));
		assertEquals(2, text.getLayout().getLineCount());

		text.setMaxLines(Integer.MAX_VALUE);
		layout(text, 200, -1);
		assertEquals(LONG_TEXT, text.getText().toString());
	}

	@Test
	public void flowLayoutWrapsChildrenThatDoNotFit() {
		FlowLayout flow = new FlowLayout(mActivity);
		for (int i = 0; i < 3; i++) {
			View child = new View(mActivity);
			child.setMinimumWidth(80);
			child.setMinimumHeight(30);
			flow.addView(child, new FlowLayout.LayoutParams(80, 30));
		}
		layout(flow, 200, -1);
		assertEquals(0, flow.getChildAt(1).getTop());
		assertEquals(80, flow.getChildAt(1).getLeft());
		assertEquals(30, flow.getChildAt(2).getTop());
		assertEquals(0, flow.getChildAt(2).getLeft());
		assertEquals(60, flow.getMeasuredHeight());
	}

	@Test
	public void checkedLayoutsShowTheirCheckedState() {
		CheckedLinearLayout row = new CheckedLinearLayout(mActivity);
		CheckableView dot = new CheckableView(mActivity);
		row.setChecked(true);
		dot.setChecked(true);
		assertTrue(contains(row.getDrawableState(), android.R.attr.state_checked));
		assertTrue(contains(dot.getDrawableState(), android.R.attr.state_checked));
		row.toggle();
		assertFalse(contains(row.getDrawableState(), android.R.attr.state_checked));
	}

	private static boolean contains(int[] states, int state) {
		for (int s : states) {
			if (s == state) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void headerGridViewHeaderTakesAWholeRow() {
		HeaderGridView grid = new HeaderGridView(mActivity);
		grid.setNumColumns(3);
		View header = new View(mActivity);
		grid.addHeaderView(header, "header", false);
		grid.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c", "d")));
		layout(grid, 300, 600);
		ListAdapter adapter = grid.getAdapter();
		// One header row of 3 cells, then the items: a click position less the header cells is
		// the item's position.
		int headerCells = adapter.getCount() - ((WrapperListAdapter) adapter).getWrappedAdapter().getCount();
		assertEquals(3, headerCells);
		assertEquals("a", adapter.getItem(3));
		assertFalse(adapter.isEnabled(0));
		assertEquals(header, ((android.view.ViewGroup) adapter.getView(0, null, grid)).getChildAt(0));
	}

	@Test
	public void ratingBarRatesUpToTheTappedStar() {
		CustomRatingBar bar = new CustomRatingBar(mActivity);
		android.view.ViewGroup stars = (android.view.ViewGroup) bar.getChildAt(1);
		stars.getChildAt(2).performClick();
		assertEquals(3, bar.getRating());
		bar.setRating(0);
		assertEquals(0, bar.getRating());
	}

	@Test
	public void tabTapSelectsItAndTellsTheListenerOnce() {
		LayoutApplier.getInstance().setColorAppliersMap(new HashMap<String, HashMap<String, LayoutApplier.ColorApplier>>());
		TabsView tabs = new TabsView(mActivity, null);
		final List<Integer> changes = new ArrayList<Integer>();
		tabs.setOnTabChangedListener(new TabsView.OnTabChangedListener() {
			@Override
			public void onTabChanged(int tabIndex) {
				changes.add(tabIndex);
			}
		});
		tabs.setTabs(Arrays.asList("News", "Sports", "Weather"), false);
		android.view.ViewGroup row = (android.view.ViewGroup) tabs.getChildAt(0);
		tabs.selectTab(0, false);
		row.getChildAt(2).performClick();
		row.getChildAt(2).performClick();
		assertEquals(Arrays.asList(2), changes);
		assertTrue(row.getChildAt(2).isSelected());
		assertFalse(row.getChildAt(0).isSelected());
	}

	@Test
	public void pagerTabTapShowsItsPageAndThePagerIsHeardThroughTheStrip() {
		ViewPager pager = new ViewPager(mActivity);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "Feed " + position;
			}
		});
		ViewPagerTabStrip strip = new ViewPagerTabStrip(mActivity);
		strip.setViewPager(pager);
		final List<Integer> selected = new ArrayList<Integer>();
		strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		android.widget.TextView tab = (android.widget.TextView) ((android.view.ViewGroup) strip.getChildAt(0)).getChildAt(2);
		assertEquals("Feed 2", tab.getText().toString());
		tab.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Arrays.asList(2), selected);
	}
}
