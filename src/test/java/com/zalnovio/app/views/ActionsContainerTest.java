package com.zalnovio.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The header's rule for actions: the first ones by priority as icons up to the limit, the rest in
 * an overflow menu, and never an overflow button for one action alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionsContainerTest {

	private ActionsContainer mContainer;
	private final List<Integer> mPressed = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mContainer = new ActionsContainer(activity);
		mContainer.setActionDisplayLimit(3);
		// No style template is loaded here: no colours to apply.
		LayoutApplier.getInstance().setColorAppliersMap(new HashMap<String, HashMap<String, LayoutApplier.ColorApplier>>());
	}

	private List<Action> actions(int count, int withoutIcon) {
		List<Action> actions = new ArrayList<Action>();
		for (int i = 0; i < count; i++) {
			int id = 10 + i;
			actions.add(new Action.Builder().setActionId(id).setActionPriority(count - i)
					.setActionIcon(i == withoutIcon ? 0 : android.R.drawable.ic_menu_add)
					.setActionResponder(new Action.ActionResponder() {
						@Override
						public void onActionPressed(Action item) {
							mPressed.add(item.getId());
						}
					}).build());
		}
		return actions;
	}

	@Test
	public void oneActionOverTheLimitIsShownAsAnIcon() {
		mContainer.buildAction(actions(4, -1));
		assertEquals(4, mContainer.getChildCount());
		mContainer.getChildAt(1).performClick();
		assertEquals(11, (int) mPressed.get(0));
	}

	@Test
	public void moreActionsOverTheLimitGoToTheOverflowMenu() {
		mContainer.buildAction(actions(5, -1));
		// Three icons and the overflow button.
		assertEquals(4, mContainer.getChildCount());
	}

	@Test
	public void anActionWithoutIconGoesToTheOverflowMenu() {
		mContainer.buildAction(actions(2, 1));
		assertEquals(2, mContainer.getChildCount());
		mContainer.getChildAt(1).performClick();
		// The overflow button opens the menu, whose item is the action left out.
		assertEquals(0, mPressed.size());
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView list = (ListView) menu.getContentView();
		list.performItemClick(null, 0, 0);
		assertEquals(11, (int) mPressed.get(0));
		assertFalse(menu.isShowing());
	}
}
