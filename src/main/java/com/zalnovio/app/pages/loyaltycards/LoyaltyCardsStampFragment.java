/*
 * Shows the code-entry screen that punches the next slot of a loyalty card. onCreateView picks the
 * texts from the slot type. It blocks entry when today's punch limit is reached or a blockUntil
 * time is still in the future; otherwise initializePasswordBox attaches a watcher. Once four
 * characters are typed, the watcher sends the code to the validate service. A success updates the
 * item's slot, per-day count and last punch date and asks the controller to open the validation
 * screen, while wrong codes count toward a lockout. The host activity's ads container stays hidden
 * from onCreateView until onDestroyView.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.views.CheckableView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsStampFragment extends Fragment {
	private ILoyaltyCardsController mController;
	private ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mLoyaltyCardItemData;
	/**
	 * Limits read once from the feed item in the constructor: punches per day, allowed code
	 * attempts and the attempt cooldown.
	 */
	private LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits mLimits;
	/**
	 * Indexes 0 to 3 map to view_pass_1 to view_pass_4; initializePasswordBox fills them, and a
	 * slot stays empty when its view is absent or not Checkable.
	 */
	private Checkable[] passViewArr;
	private EditText mPassEditText;
	private TextView error;
	/**
	 * Wrong codes entered in this fragment instance; it is kept only in this field, and the
	 * lockout compares it with the limit by equality, so the lockout fires once when the count
	 * reaches the limit.
	 */
	private int abuseNumber = 0;
	
	public LoyaltyCardsStampFragment(
			ILoyaltyCardsController controller,
			ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData feedItemData) {
		super();
		this.mController = controller;
		this.mLoyaltyCardItemData = feedItemData;
		this.passViewArr = new CheckableView[4];
		this.mPassEditText = null;
		this.mLimits = feedItemData.getFeedItemLimits();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.loyalty_cards_stamp_fragment, container, false);

		// Hides the activity-level ads container for as long as this view exists; onDestroyView
		// makes it visible again.
		Activity a = getActivity();
		View  ads = a.findViewById(R.id.ads_container);
		ads.setVisibility(View.GONE);
		
		ImageView close = (ImageView) convertView.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}});

		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subTitle = (TextView) convertView.findViewById(R.id.sub_title);
		TextView freebieName = (TextView) convertView.findViewById(R.id.freebie_name);
		error = (TextView) convertView.findViewById(R.id.error);
		
		String welcomeText = null;
		String freebieText = null;
		// The "punch" slot type gets the normal text with no freebie line; "mid-freebie" and
		// "freebie" also show the slot's freebie name, and any other type leaves welcomeText null.
		if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("punch")) {
			welcomeText = "{$HtmlTextLoyaltyCardsDialogNormalText}";
		}  else if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("mid-freebie")){
			welcomeText = "{$HtmlTextLoyaltyCardsDialogMidFreebieText}";
			freebieText = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
		} else if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("freebie")){
			welcomeText = "{$HtmlTextLoyaltyCardsDialogFreebieText}";
			freebieText = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
		}
		
		HashMap<String, String> arguments = new HashMap<>();
		arguments.put("freebie", "");
		
		
		title.setText(LocalizationManager.getInstance().getTranslatedString(mLoyaltyCardItemData.getNextSlotToProcess().getPunchLayout(), mController.getActiveFeed().getCustomTranslation(), null));
		subTitle.setText(LocalizationManager.getInstance().getTranslatedString(welcomeText, mController.getActiveFeed().getCustomTranslation(), arguments));
		if (freebieText != null) {
			freebieName.setText(LocalizationManager.getInstance().getTranslatedString(freebieText, mController.getActiveFeed().getCustomTranslation(), arguments));
			freebieName.setVisibility(View.VISIBLE);
		}
		mPassEditText = (EditText) convertView.findViewById(R.id.password);
		mPassEditText.setBackgroundResource(0);
		
		boolean isValidToPunch = true;
		
		// Today's date in the same dd/MM/yyyy form that the success callback stores as the last
		// punch date, so the two strings can be compared directly.
		String formattedDate = Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis()/1000);
		if(formattedDate.equalsIgnoreCase(mLoyaltyCardItemData.getLastPunchDate())){
			// A punchesPerDay of 0 means no daily limit; with a limit of 3 and 3 punches already
			// made today, the error is shown and the entry box is removed.
			if (mLoyaltyCardItemData.getPunchesPerCurrentDay() >= mLimits.getPunchesPerDay() && mLimits.getPunchesPerDay() != 0 ) {
				arguments.clear();
				arguments.put("punchesPerDay", String.valueOf(mLimits.getPunchesPerDay()));
				error.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDialogLimitPerDayText}", mController.getActiveFeed().getCustomTranslation(), arguments));
				error.setVisibility(View.VISIBLE);
				isValidToPunch = false;
				mPassEditText.setVisibility(View.GONE);
			}
		} else {
			// The last punch was on another day, so the per-day counter starts again from 0 before
			// this session can add to it.
			mLoyaltyCardItemData.setPunchesPerCurrentDay(0);
		}
		
		if (isValidToPunch) {
			// blockUntil is in epoch milliseconds. The hours shown are the truncated hours plus
			// one, so 90 minutes left displays 2 and exactly 2 hours displays 3.
			long coolDown = mLoyaltyCardItemData.getBlockUntil() - System.currentTimeMillis();
			if (coolDown > 0) {
				mPassEditText.setVisibility(View.GONE);
				
				arguments.clear();
				arguments.put("hours", String.valueOf(TimeUnit.MILLISECONDS.toHours(coolDown) + 1));
				error.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", mController.getActiveFeed().getCustomTranslation(), arguments));
				error.setVisibility(View.VISIBLE);
			} else {
				// The watcher and the forced keyboard are set up only on this path; a blocked card
				// never gets either.
				initializePasswordBox(convertView);
				mPassEditText.setVisibility(View.VISIBLE);
			}
		}
		
		// Colors are applied after every visibility and text change above, so they cover the final
		// state of the view.
		LayoutApplier.getInstance().applyColors(convertView);
		
		return convertView;
	}
	
	public void initializePasswordBox(final View convertView) {
		InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; hideKeyBoard closes it on success, on lockout and in
		// onDestroyView.
		mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		View temp = convertView.findViewById(R.id.view_pass_1);
		if (temp != null && temp instanceof Checkable) {
			this.passViewArr[0] = (Checkable) temp; 
		}
		temp = convertView.findViewById(R.id.view_pass_2);
		if (temp != null && temp instanceof Checkable) {
			this.passViewArr[1] = (Checkable) temp; 
		}
		temp = convertView.findViewById(R.id.view_pass_3);
		if (temp != null && temp instanceof Checkable) {
			this.passViewArr[2] = (Checkable) temp; 
		}
		temp = convertView.findViewById(R.id.view_pass_4);
		if (temp != null && temp instanceof Checkable) {
			this.passViewArr[3] = (Checkable) temp; 
		}
		
		mPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Resets every indicator to the normal style before any edit, so the error styling
				// from a failed attempt clears as soon as the user types again.
				setPasswordViewsTag(false);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Checks the first len indicators and unchecks the rest; for example, "12" checks
				// indexes 0 and 1 and clears 2 and 3.
				int len = s.length();
				for (int i = 0; i < passViewArr.length; i++) {
					passViewArr[i].setChecked(i < len ? true : false);
				}
				// Validation starts only when the length is exactly four, matching the four
				// indicators.
				if (len == 4) {
					validatePassword(s.toString());
				}
			}
		});
	}
	
	/**
	 * Sends {"code": pass} as a UTF-8 JSON body through the "%entity" extra, with cardId as a
	 * parameter and a JSON Content-Type header; the callback handles both results, and any
	 * exception thrown while starting the call is swallowed.
	 */
	public void validatePassword(final String pass) {
		JSONObject postBody = new JSONObject();
		try {
			postBody.put("code", pass);
		} catch (JSONException e) {
		}
		
		// This empty entity is sent only if building the StringEntity throws.
		HttpEntity entity = new BasicHttpEntity();
		try {
			entity = new StringEntity(postBody.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("%entity", entity);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		JSONObject getParams = new JSONObject();
		try {
			getParams.putOpt("cardId", mLoyaltyCardItemData.getId());
		} catch (JSONException e) {
		}
		try {
			Injector.getInstance().inject(IServices.class).executeService("CONTENTHOST_LOYALTYCARDS_VALIDATE_POST", getParams, new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					// The service's boolean "data" field decides the result; a missing field
					// counts as a wrong code.
					boolean isSuccess = result.optBoolean("data", false);
					if (isSuccess) {
						error.setVisibility(View.INVISIBLE);
						hideKeyBoard();
						// The item is updated in place, and the per-day count and date follow, so
						// the next onCreateView limit check sees this punch.
						mLoyaltyCardItemData.getNextSlotToProcess().setSlotPunched(true);
						mLoyaltyCardItemData.setLoyaltyCardFeedItemSlots();
						
						mLoyaltyCardItemData.setPunchesPerCurrentDay(mLoyaltyCardItemData.getPunchesPerCurrentDay() + 1);  
						
						String date = Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis()/1000);
						mLoyaltyCardItemData.setLastPunchDate(date);
						
						// The response can arrive after the fragment is detached, and the
						// controller needs an activity to open the next screen.
						if (getActivity() != null) {
							mController.openValidationFragment(getActivity(), mLoyaltyCardItemData, ILoyaltyCardsController.VALIDATION_SUCCESS);
						}
					} else {
						error.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDialogWrongCodeText}", mController.getActiveFeed().getCustomTranslation(), null));
						error.setVisibility(View.VISIBLE);
						// The order matters: clearing the text fires the watcher, which restores
						// the normal style and unchecks everything, and only then does the next
						// line apply the error style.
						mPassEditText.setText("");
						setPasswordViewsTag(true);
						abuseNumber++;
						// For example, with a limit of 3 the third wrong code blocks entry;
						// codeAttemptsCoolDown is added to the current epoch milliseconds, so it
						// is a millisecond duration.
						if (abuseNumber == mLimits.getCodeAttempts()) {
							long coolDownUntil = System.currentTimeMillis() + mLimits.getCodeAttemptsCoolDown();
							HashMap<String, String> arguments = new HashMap<>();
							arguments.put("hours", "24");
							error.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", mController.getActiveFeed().getCustomTranslation(), arguments));
							hideKeyBoard();
							mPassEditText.setVisibility(View.GONE);
							mLoyaltyCardItemData.setLoyaltyCardFeedItemBlockUntilTime(coolDownUntil);
							
						}
						
					}
					// One analytics record is sent for either outcome; the slot values are read
					// after the success branch has updated the item, and the index sent is one
					// less than getSlotIndex.
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Nav).action(AnalyticsAction.Action_LoyaltyCards).status(isSuccess ? AnalyticsAction.ActionStatus.Success : AnalyticsAction.ActionStatus.Fail)
							.slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType()).cardId(mLoyaltyCardItemData.getId())
							.slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex()-1).slotsCount(mLoyaltyCardItemData.getTotalSlots()).punchTime(System.currentTimeMillis()/1000).build());
				}

				@Override
				public void fail(String message) {
					// A service failure shows its own message and resets the input, but it does
					// not add to abuseNumber.
					error.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceFailText}", mController.getActiveFeed().getCustomTranslation(), null));
					error.setVisibility(View.VISIBLE);
					mPassEditText.setText("");
					setPasswordViewsTag(true);
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Nav).action(AnalyticsAction.Action_LoyaltyCards).status(AnalyticsAction.ActionStatus.Fail)
							.slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType()).cardId(mLoyaltyCardItemData.getId())
							.slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex()-1).slotsCount(mLoyaltyCardItemData.getTotalSlots()).punchTime(System.currentTimeMillis()/1000).build());
					Utils.Log.e(this.getClass().getName(), "Error while executing CONTENTHOST_LOYALTYCARDS_VALIDATE_POST CMS request");
				}
				
			} , extras, 2, null, headers);
		} catch (Exception e) {}
	}

	private void setPasswordViewsTag(boolean tagHasFailed) {
		// The tag holds the color keys that LayoutApplier reads; a view whose tag already matches
		// is skipped, so repeated calls do not uncheck or recolor it.
		final String tag = tagHasFailed ? "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr" : "clr_inputLoyalty_bg clr_inputLoyalty_brdr" ;
		for (Checkable view : passViewArr) {
			if (!tag.equals(((View)view).getTag())) {
				((View)view).setTag(tag);
				view.setChecked(false);
				LayoutApplier.getInstance().applyColors(((View)view));
			}
		}
	}
	
	private void hideKeyBoard() {
		// Returns early when detached, since the input manager is obtained from the activity.
		if (getActivity() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Below API 11 it hides the keyboard using the window's focused view; otherwise it acts
		// only while the input method accepts text, preferring the password box over the current
		// focus.
		if (Build.VERSION.SDK_INT < 11) {
		  imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} else {
		  if (imm.isAcceptingText()) {
		      View view = mPassEditText == null ? getActivity().getCurrentFocus() : mPassEditText;
		      if (view != null) {
		          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		      }
		  }
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Activity a = getActivity();
		View  ads = a.findViewById(R.id.ads_container);
		ads.setVisibility(View.VISIBLE);
		
        // Closes the keyboard that initializePasswordBox forced open.
        hideKeyBoard();
	}
}
