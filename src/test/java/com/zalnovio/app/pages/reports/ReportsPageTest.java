/*
 * Fills and sends the report page's form through its views. Each control is addressed by its index
 * in the controls container, and dialogs opened by the date, time and drink controls are answered
 * through ShadowDialog. The send button's post is read back from Backend.posted. The tests cover a
 * full form whose JSON fields are checked and which is cleared after the confirming toast, a
 * missing required name that blocks the post, and a post refused with status 500 that keeps the
 * input. openReportPage must run first, since it sets both mActivity and mControls.
 */
package com.zalnovio.app.pages.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sample app's report page ("Feedback"), opened from the app's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsPageTest {

	private static final String REPORTS_TYPE = "472a77d1-f9c3-4647-a3aa-d77a01852ee1";
	/**
	 * One caption per control, nine in all; the tests rely on the controls appearing as children 0
	 * to 8 in this order.
	 */
	private static final String[] CAPTIONS = { "Your name", "Email", "Rate your visit", "When did you visit?",
			"At what time?", "What did you drink?", "Would you come again?", "Send me news", "Comments" };

	private ConduitFragAct mActivity;
	private ViewGroup mControls;

	@Test
	public void filledFormReachesTheServerAndToastConfirms() throws Exception {
		openReportPage();
		List<String> shown = texts(mControls);
		for (String caption : CAPTIONS) {
			assertTrue(caption + " in " + shown, shown.contains(caption));
		}
		// Exactly one child per caption, so the fixed indexes below land on the intended controls.
		assertEquals(CAPTIONS.length, mControls.getChildCount());

		((EditText) mControls.getChildAt(0)).setText("Ann");
		((EditText) mControls.getChildAt(1)).setText("ann@example.com");
		// Child 1 of the rating control's bar holds the stars. The star at index 3 is the fourth
		// star, posted as a rating of 4.
		ViewGroup stars = (ViewGroup) ((ViewGroup) mControls.getChildAt(2).findViewById(R.id.customRatingBar)).getChildAt(1);
		stars.getChildAt(3).performClick();
		mControls.getChildAt(3).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, 11, 24);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mControls.getChildAt(4).performClick();
		// Waited for rather than read at once, unlike the date picker.
		AppRun.until("the time picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof TimePickerDialog;
			}
		});
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mControls.getChildAt(5).performClick();
		AlertDialog drinks = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = AppRun.find(drinks.getWindow().getDecorView(), ListView.class);
		// Position 1 in the drink list is the choice posted as latte below.
		list.performItemClick(null, 1, 1);
		drinks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A dialog's buttons answer through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		clickText(mControls.getChildAt(6), "Yes");
		clickText(mControls.getChildAt(7), "Yes please");
		((EditText) mControls.getChildAt(8)).setText("Great coffee");

		mActivity.findViewById(R.id.report_page_send_btn).performClick();
		// Both the recorded post and a toast must be present before the form is inspected.
		AppRun.until("the report to be posted and confirmed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !Backend.posted("CONTACT_CONTENT_POST").isEmpty() && ShadowToast.getLatestToast() != null;
			}
		});

		JSONObject post = Backend.posted("CONTACT_CONTENT_POST").get(0);
		assertEquals("reports-form-1", post.getJSONObject("query").getString("formId"));
		JSONObject form = post.getJSONObject("body").getJSONObject("formData");
		assertEquals("Ann", form.getString("name"));
		assertEquals("ann@example.com", form.getString("email"));
		assertEquals(4, form.getInt("rating"));
		assertEquals(1798070400L, form.getLong("visit"));
		// The time is posted as seconds from midnight: 14 × 3600 + 30 × 60 = 52200.
		assertEquals(52200, form.getInt("time"));
		assertEquals("latte", form.getString("drink"));
		assertEquals("yes", form.getString("again"));
		// The news control posts an array of chosen values; the single Yes please choice arrives
		// as yes.
		assertEquals("[\"yes\"]", form.getJSONArray("news").toString());
		assertEquals("Great coffee", form.getString("comments"));

		assertEquals("Thank you for your feedback!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		// A sent form is cleared
		assertEquals("", ((EditText) mControls.getChildAt(0)).getText().toString());
	}

	@Test
	public void emptyRequiredFieldBlocksTheSubmit() {
		openReportPage();
		((EditText) mControls.getChildAt(8)).setText("No name given");

		mActivity.findViewById(R.id.report_page_send_btn).performClick();
		AppRun.until("a toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("Please check the form", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		// The empty field carries the specific message, while the form-level toast names no field.
		assertEquals("Please fill in Your name", ((EditText) mControls.getChildAt(0)).getError().toString());
		assertTrue(Backend.posted("CONTACT_CONTENT_POST").isEmpty());
	}

	@Test
	public void refusedPostSaysSoAndKeepsTheInput() {
		// Registered before the page opens so the form's first post is answered with status 500.
		Backend.refuse("CONTACT_CONTENT_POST", 500);
		openReportPage();
		((EditText) mControls.getChildAt(0)).setText("Ann");
		ViewGroup stars = (ViewGroup) ((ViewGroup) mControls.getChildAt(2).findViewById(R.id.customRatingBar)).getChildAt(1);
		// Only a name and one star are given. The toast below shows that the form passed its check
		// and the post itself failed.
		stars.getChildAt(0).performClick();

		mActivity.findViewById(R.id.report_page_send_btn).performClick();
		AppRun.until("a toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("The report could not be sent. Try again.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertEquals("Ann", ((EditText) mControls.getChildAt(0)).getText().toString());
		// The last dialog opened during the send must be closed once the failure is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Starts the app and taps the report page in its navigation list.
	 */
	private void openReportPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		AppRun.openPage(mActivity, REPORTS_TYPE, ReportsFragment.class);
		mControls = (ViewGroup) mActivity.findViewById(R.id.report_page_controls_container);
	}

	/** The texts and hints shown under the view. */
	private static List<String> texts(View view) {
		// Walks the view tree depth-first. A TextView adds its text, or its hint when the text is
		// empty, so a caption given only as a hint still counts; a null hint adds the word null.
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			out.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	private static void clickText(View view, String text) {
		// Clicks every TextView under the view whose text matches exactly, not just the first,
		// searching ViewGroups recursively.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
