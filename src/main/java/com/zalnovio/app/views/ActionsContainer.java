/*
 * Shows page actions as icon buttons and moves the rest into an overflow popup. buildAction clears
 * the old buttons, sorts the actions with mActionsComparator and inflates icon buttons up to the
 * display limit. If any actions are left, it builds a popup for them and adds a "more" button that
 * opens it. In RTL mode each button is inserted at index 0, so the visual order is reversed. Each
 * button's click wrapper toggles its action and refreshes the icon before the responder is called.
 */
package com.zalnovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActionsContainer extends LinearLayout {

	/**
	 * Maximum number of icon buttons before the overflow button is used. buildAction reads it, so
	 * a change takes effect on the next build.
	 */
	private int mActionsLimit = 1;
	/**
	 * Kept in a field so the overflow button's listener opens whichever popup the latest build
	 * created.
	 */
	private PopupWindow mMorePopup = null;
	private boolean mIsRtl;

	public ActionsContainer(Context context) {
		super(context);
	}

	public ActionsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public ActionsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setActionDisplayLimit(int limit) {
		mActionsLimit = limit;
	}

	public int getActionDisplayLimit() {
		return mActionsLimit;
	}
	
	public void setIsRtl(boolean isRtl) {
		mIsRtl = isRtl;
	}
	
	public boolean getIsRtl() {
		return mIsRtl;
	}

	public void buildAction(List<Action> actions) {
		int size = actions.size();
		int childCount = getChildCount();
		// Listeners are cleared before removeAllViews, so the removed buttons no longer point at
		// their actions.
		for (int i = 0; i < childCount; i++) {
			// clear the click listeners of the previous buttons
			getChildAt(i).setOnClickListener(null);
		}
		removeAllViews();
		// With no actions, an open overflow popup from a previous build is dismissed and dropped.
		if (size == 0 && mMorePopup != null) {
			mMorePopup.dismiss();
			mMorePopup = null;
		}
		if (size != 0) {

			// Show the first actions as icons, and send the rest to a menu
			Collections.sort(actions, mActionsComparator);
			// Limit 2 with 3 actions gives 2, which equals size - 1, so it becomes 3. An overflow
			// menu is never built for a single leftover action.
			int iconLimit = mActionsLimit > size ? size : mActionsLimit;
			if (iconLimit == size - 1) {
				iconLimit = size;
			}
			int i = 0;
			Action action = actions.get(i);

			final Context context = getContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			// The loop stops at the first action with no icon or with priority 0 or below. Every
			// later action goes to the overflow menu even if the limit is not reached.
			while (i < iconLimit && action.getIconRes() != 0 && action.getPriority() > 0) {

				View actionButton = createActionButton(action, inflater);
				if(mIsRtl) {
					addView(actionButton, 0);
				} else {
					addView(actionButton);
				}				

				i++;
				// The guard keeps the last pass from reading past the end once i reaches size.
				if (i < size) {
					action = actions.get(i);
				}
			}

			if (i != size) {
				// The remaining actions go to the overflow menu
				final List<Action> subActions = actions.subList(i, size);
				//initialize mMorePopup
				AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Action action = (Action) parent.getAdapter().getItem(position);
						if (action != null && action.getResponder() != null) {
							action.getResponder().onActionPressed(
									action);
						}
						action.toggle();
					}
				};	
				mMorePopup = PopupUtils.getPopupWindow(context, subActions, mIsRtl, clickListener);
				
				// The synthetic overflow action has priority 0 and id ACTION_MORE, and uses the
				// overflow icon.
				Action moreAction = new IPageEnvironment.Action.Builder().setActionIcon(R.drawable.ic_action_overflow).setActionId(IPageEnvironment.Action.ACTION_MORE).setActionPriority(0).build();
				View actionButton = createActionButton(moreAction, inflater, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupUtils.handlePopupWindowDisplaying(mMorePopup, view, (View) view.getParent());
					}
				});	
				// The string tag is set before applyColors runs on this container below.
				actionButton.setTag("clr_appHeaderAndroid_icn");
				if(mIsRtl) {
					addView(actionButton, 0);
					
				} else {
					addView(actionButton);
				}				
			} else {
				mMorePopup = null;
			}
			LayoutApplier.getInstance().applyColors(this);
			requestLayout();
		}
	}

	private View createActionButton(final Action action, LayoutInflater inflater) {
		return createActionButton(action, inflater, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (action.getResponder() != null) {
					action.getResponder().onActionPressed(action);
				}
			}
		});
	}

	/**
	 * The wrapper toggles first and then resets the image, so the icon shows the toggled state
	 * before the given listener runs.
	 */
	private View createActionButton(final Action action, LayoutInflater inflater, final View.OnClickListener clickListener) {
		final ImageView button = (ImageView) inflater.inflate(R.layout.action_bar_item_icon, null);	
		button.setImageResource(action.getIconRes());		
		View.OnClickListener clickWrapper = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.toggle();
				button.setImageResource(action.getIconRes());
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		};

		button.setOnClickListener(clickWrapper);

		return button;
	}

	/**
	 * Higher priority sorts first unless that action lacks an icon and the other has one. Equal
	 * priorities compare as 0 and keep their input order, since Collections.sort is stable.
	 */
	private Comparator<Action> mActionsComparator = new Comparator<Action>() {
		@Override
		public int compare(Action lhs, Action rhs) {
			if (lhs.getPriority() > rhs.getPriority()) {
				return lhs.getIconRes() == 0 && rhs.getIconRes() != 0 ? 1 : -1;
			} else if (lhs.getPriority() < rhs.getPriority()) {
				return lhs.getIconRes() != 0 && rhs.getIconRes() == 0 ? -1 : 1;
			} else {
				return 0;
			}
		}
	};
}
