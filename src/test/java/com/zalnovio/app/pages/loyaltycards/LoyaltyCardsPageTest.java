/*
 * Drives the loyalty cards page end to end under Robolectric. Each test launches the app, taps the
 * loyalty page, opens a card's details and then its code screen, and reads rows, slots and
 * messages straight from the views. A slot counts as punched by the tag on its punchTextView.
 * Persistence is checked by finishing mActivity and opening the page again in a new launch. Some
 * tests seed the stored state of card-1 through PreferencesWrapper before opening, and one hooks
 * the validate service to hold its answer until the code screen has closed. Every navigation step
 * polls with AppRun.until until the fragment in app_content has changed.
 */
package com.zalnovio.app.pages.loyaltycards;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's loyalty cards page, opened from the app's navigation. Its first card, "Coffee
 * card 1", has 8 slots, the last a freebie ("Free coffee"); the merchant code is the stand-in's
 * data/loyalty file's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardsPageTest {

	/**
	 * Passed to AppRun.tapPage to pick the loyalty page from the navigation list.
	 */
	private static final String LOYALTY_TYPE = "fadd01e4-2efc-4b73-8109-c35e721356a2";
	private static final String MERCHANT_CODE = "4321";
	/**
	 * punched() counts slots by this tag and not by their text, because unpunched slots show their
	 * number (1 to 7 here).
	 */
	private static final String PUNCHED = "clr_punch_slot_punch_txt";

	/**
	 * Reassigned by openPage on every launch, so after finish() the next openPage replaces it;
	 * until() looks up fragments through it.
	 */
	private ConduitFragAct mActivity;

	@Test
	public void cardsShowAndACardShowsItsPunches() {
		ListView list = openPage();
		// card-2 is hidden and never punched, card-3 starts in the future
		assertEquals("Coffee card 1", rowTitle(list, 0));
		assertEquals("Coffee card 4", rowTitle(list, 1));

		// Position 0 is "Coffee card 1", so openCard(list, 0) opens that card in every test below.
		View card = openCard(list, 0);
		assertEquals("Buy 7 coffees, get one free", text(card, R.id.titleOfferTextView));
		assertEquals("Coffee card 1", text(card, R.id.titleTextView));
		List<View> slots = slots(card);
		// Eight visible slots, seven numbered 1 to 7, plus a last one whose text is not checked
		// here.
		assertEquals(8, slots.size());
		for (int i = 0; i < 7; i++) {
			assertEquals(String.valueOf(i + 1), text(slots.get(i), R.id.punchTextView));
		}
		// With no stored state, no slot carries the PUNCHED tag.
		assertEquals(0, punched(slots));
	}

	@Test
	public void rightCodePunchesTheNextSlotAndTheCountSurvivesARestart() throws Exception {
		// openStamp taps the card's last visible slot, and the code screen opens from it.
		View stamp = openStamp(openCard(openPage(), 0));
		assertEquals("Ask the staff to enter the code.", text(stamp, R.id.sub_title));
		// Setting the text alone submits the code: enterCode clicks nothing and only waits for the
		// success fragment.
		View success = enterCode(stamp, MERCHANT_CODE);
		assertEquals("Your card was punched.", text(success, R.id.sub_title));
		// Entry 0 is the only validation posted in this test; the query carries the card id and
		// the body carries the code typed.
		JSONObject post = Backend.posted("CONTENTHOST_LOYALTYCARDS_VALIDATE_POST").get(0);
		assertEquals("card-1", post.getJSONObject("query").getString("cardId"));
		assertEquals(MERCHANT_CODE, post.getJSONObject("body").getString("code"));

		// After the finish, openPage launches a new activity, so the one punched slot must come
		// from stored state and not from the old views.
		mActivity.finish();
		List<View> slots = slots(openCard(openPage(), 0));
		assertEquals(1, punched(slots));
		assertEquals(PUNCHED, slots.get(0).findViewById(R.id.punchTextView).getTag());
	}

	@Test
	public void codeScreenClosedBeforeTheAnswerStillPunches() throws Exception {
		View stamp = openStamp(openCard(openPage(), 0));
		final List<CallBack<JSONObject>> answers = new ArrayList<CallBack<JSONObject>>();
		// The hook keeps the callback found at args[2] so the test can answer it by hand after the
		// screen is gone.
		AppRun.hookService("CONTENTHOST_LOYALTYCARDS_VALIDATE_POST", args -> {
			@SuppressWarnings("unchecked")
			CallBack<JSONObject> callBack = (CallBack<JSONObject>) args[2];
			answers.add(callBack);
			return false;
		});
		((EditText) stamp.findViewById(R.id.password)).setText(MERCHANT_CODE);
		// Close is tapped with the code typed but unanswered, and until() waits for the details
		// fragment to come back.
		stamp.findViewById(R.id.close).performClick();
		until(LoyaltyCardsDetailsFragment.class);
		// the code's answer comes once the code screen is gone
		answers.get(0).success(new JSONObject().put("data", true));

		// The late answer must still be stored: one slot is punched after a relaunch.
		mActivity.finish();
		assertEquals(1, punched(slots(openCard(openPage(), 0))));
	}

	@Test
	public void wrongCodeIsRefusedAndPunchesNothingAndTheThirdBlocksTheCard() {
		View stamp = openStamp(openCard(openPage(), 0));
		// enterWrongCode returns only once the box is empty, so the error text can be read
		// straight away.
		enterWrongCode(stamp);
		assertEquals("Wrong code", text(stamp, R.id.error));
		assertEquals("", text(stamp, R.id.password));

		// Closing after one refusal must leave the card untouched: zero punched on the details
		// view.
		stamp.findViewById(R.id.close).performClick();
		View card = until(LoyaltyCardsDetailsFragment.class);
		assertEquals(0, punched(slots(card)));

		// codeAttempts is 3: the third wrong code on one code screen blocks the card for a day
		stamp = openStamp(card);
		enterWrongCode(stamp);
		enterWrongCode(stamp);
		enterWrongCode(stamp);
		assertEquals("Too many attempts. Try again in 24 hours.", text(stamp, R.id.error));
		// The code box goes GONE once blocked, so no further code can be typed.
		assertEquals(View.GONE, stamp.findViewById(R.id.password).getVisibility());
		stamp.findViewById(R.id.close).performClick();
		// Reopening the code screen shows the block again, so it outlives the screen that set it.
		stamp = openStamp(until(LoyaltyCardsDetailsFragment.class));
		assertEquals("Too many attempts. Try again in 24 hours.", text(stamp, R.id.error));
		assertEquals(View.GONE, stamp.findViewById(R.id.password).getVisibility());
	}

	@Test
	public void punchesPerDayLimitHidesTheCodeBox() {
		// Today's date from epoch seconds in dd/MM/yyyy, the same form as last_punch_date in the
		// seeded JSON.
		String today = Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis() / 1000);
		// Seeds card-1 as punched 3 times today with 3 punches already counted for today, so the
		// code screen opens already at the daily limit.
		PreferencesWrapper.saveString("card-1", "{\"currentPunches\":3,\"punches_per_current_day\":3,\"last_punch_date\":\"" + today + "\"}", true);
		View stamp = openStamp(openCard(openPage(), 0));
		assertEquals("You can get 3 punches a day. Come back tomorrow!", text(stamp, R.id.error));
		assertEquals(View.GONE, stamp.findViewById(R.id.password).getVisibility());
	}

	@Test
	public void lastPunchShowsSuccess() {
		// Seven punches fill every numbered slot, so the next punch is the last, freebie slot.
		PreferencesWrapper.saveString("card-1", "{\"currentPunches\":7}", true);
		View card = openCard(openPage(), 0);
		assertEquals(7, punched(slots(card)));
		View stamp = openStamp(card);
		assertEquals("Ask the staff to punch your last slot and get your reward.", text(stamp, R.id.sub_title));
		assertEquals("Free coffee", text(stamp, R.id.freebie_name));

		View success = enterCode(stamp, MERCHANT_CODE);
		assertEquals("Your card is full: enjoy your reward!", text(success, R.id.sub_title));
		assertEquals("Free coffee", text(success, R.id.prize_title));
	}

	/**
	 * Casts the found view to TextView and fails with a NullPointerException if the id is not
	 * under parent.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String rowTitle(ListView list, int position) {
		// Builds a fresh row view from the adapter with no convert view, so it works for rows that
		// are not laid out.
		return text(list.getAdapter().getView(position, null, list), R.id.descriptionTextView);
	}

	/**
	 * @return the card's shown slot views, in slot order
	 */
	private static List<View> slots(View card) {
		// Walks each row under punchesContainer and keeps only VISIBLE children, so hidden slot
		// views in a row are not counted.
		List<View> slots = new ArrayList<View>();
		ViewGroup rows = (ViewGroup) card.findViewById(R.id.punchesContainer);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
					slots.add(row.getChildAt(i));
				}
			}
		}
		return slots;
	}

	private static int punched(List<View> slots) {
		int punched = 0;
		for (View slot : slots) {
			if (PUNCHED.equals(slot.findViewById(R.id.punchTextView).getTag())) {
				punched++;
			}
		}
		return punched;
	}

	/**
	 * @return the view of the fragment of the class once it shows in the page's place
	 */
	private View until(final Class<? extends Fragment> fragmentClass) {
		// One-element array so the callable can hand out the fragment seen in its last poll.
		final Fragment[] shown = new Fragment[1];
		AppRun.until(fragmentClass.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shown[0] = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				// Both the class and isVisible must hold, so a fragment still on its way in or out
				// does not end the wait.
				return fragmentClass.isInstance(shown[0]) && shown[0].isVisible();
			}
		});
		// The view of the fragment from the poll that succeeded.
		return shown[0].getView();
	}

	/**
	 * Starts the app, taps the loyalty page in its navigation list and returns the list of cards.
	 */
	private ListView openPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		AppRun.tapPage(mActivity, LOYALTY_TYPE);
		// The adapter can be null until the list fragment sets it; the wait needs more than one
		// row because the tests read rows 0 and 1.
		final ListView list = (ListView) until(LoyaltyCardsListFragment.class).findViewById(R.id.adapter_view);
		AppRun.until("the cards", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		return list;
	}

	private View openCard(ListView list, int position) {
		// No row view is passed; the position also serves as the id.
		list.performItemClick(null, position, position);
		return until(LoyaltyCardsDetailsFragment.class);
	}

	/**
	 * Taps the card's last slot (a tap on any slot punches the next one) and returns the code screen.
	 */
	private View openStamp(View card) {
		List<View> slots = slots(card);
		// The last visible slot; for card 1 that is slot 8.
		slots.get(slots.size() - 1).performClick();
		return until(LoyaltyCardsStampFragment.class);
	}

	/**
	 * Enters a wrong code and waits until the refusal clears the code box.
	 */
	private static void enterWrongCode(final View stamp) {
		((EditText) stamp.findViewById(R.id.password)).setText("1111");
		// "1111" is not MERCHANT_CODE; the refusal is seen when the box is emptied again.
		AppRun.until("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(stamp, R.id.password).isEmpty();
			}
		});
	}

	private View enterCode(View stamp, String code) {
		((EditText) stamp.findViewById(R.id.password)).setText(code);
		// Waits for the success fragment, which must replace the code screen in app_content.
		return until(LoyaltyCardsSuccessFragment.class);
	}
}
