/*
 * The contract for the screen chrome a page talks to: toolbar actions, the home/back button, feed
 * navigation, page-change notices and back-key handling. Actions have a private constructor and
 * are built with Action.Builder, which translates titles through LocalizationManager. Callers
 * register actions with addAction or addActions and remove them by id. ActionResponder,
 * OnFeedChangeListener and BackListener carry user input back to the page.
 */
package com.zalnovio.app.pages;

import android.view.View;

import com.zalnovio.app.LocalizationManager;

import java.util.List;

import org.json.JSONObject;

public interface IPageEnvironment {
	
	// Toolbar.
	public class Action {
		// Action ids; actions are equal when their ids are equal.
		public static final int ACTION_MORE = 1;
        public static final int ACTION_REFRESH = 2;
        public static final int ACTION_SHARE = 3;
        public static final int ACTION_LIKE = 4;
        public static final int ACTION_COMMENT = 5;
        public static final int ACTION_FOLLOW = 6;
        public static final int ACTION_ADD_PHOTO = 7;
        public static final int ACTION_INFO = 8;
        public static final int ACTION_VIEW_ORIGINAL = 9;
        public static final int ACTION_SEARCH = 10;
        public static final int ACTION_BUY_TICKET = 11;
        public static final int ACTION_MAP = 12;
        public static final int ACTION_ADD_TO_CALENDAR = 13;
        
        public interface ActionResponder {
        	public void onActionPressed(final Action item);
        }
        
        private int mId;
        private String mTitle = null;
        private int mIconRes = 0;
        /**
         * Used in place of mIconRes while toggled; 0 means there is no toggled icon, so the normal
         * icon stays.
         */
        private int mToggledIconRes;
        /**
         * Null means the normal title is kept while toggled.
         */
        private String mToggledTitle;
        private int mPriority;
        private boolean mIsToggled = false;
        private ActionResponder mResponder;
        
        private Action() {
        }
        
        public int getId() {
        	return this.mId;
        }
        
        public String getTitle() {
            // The toggled title is used only when it is set and the action is toggled. Example:
            // title Like and toggled title Unlike show Unlike after one toggle() and Like again
            // after a second.
            return this.mToggledTitle != null && mIsToggled ? this.mToggledTitle : this.mTitle;
        }
        
        public int getIconRes() {
            return this.mToggledIconRes != 0 && mIsToggled ? this.mToggledIconRes : this.mIconRes;
        }
        
        public void toggle() {
            mIsToggled = !mIsToggled;
        }
        
        public boolean isToggled() {
            return mIsToggled;
        }
        
        public int getPriority() {
        	return this.mPriority;
        }
        
        @Override
        public String toString() {
        	return this.getTitle();
        }
        
        @Override
        public boolean equals(Object o) {
        	// Only ids are compared for actions; any other object falls back to identity equality.
        	if(o instanceof Action) {
        		return ((Action)o).getId() == this.mId;
        	}
        	
        	return super.equals(o);
        }
        
        public ActionResponder getResponder() {
            return mResponder != null ? mResponder : null;
        }
        
        public static class Builder {
        	private Action mAction;
        	
        	public Builder() {
        		this.mAction = new Action();
        	}
        	
        	public Builder setActionId(int actionId) {
        		this.mAction.mId = actionId;
        		return this;
        	}

        	/**
        	 * The stored title is whatever LocalizationManager returns for actionTitle with
        	 * termsDict, not actionTitle itself.
        	 */
        	public Builder setActionTitle(final String actionTitle, final JSONObject termsDict) {
        		this.mAction.mTitle = LocalizationManager.getInstance().getTranslatedString(actionTitle, termsDict, null); 
        		return this;
        	}
        	
        	public Builder setActionToggledTitle(final String actionTitle, final JSONObject termsDict) {
        		this.mAction.mToggledTitle = LocalizationManager.getInstance().getTranslatedString(actionTitle, termsDict, null);
        		return this;
        	}
        	
        	public Builder setActionIcon(int actionIcon) {
        		this.mAction.mIconRes = actionIcon;
        		return this;
        	}
        	
        	public Builder setActionmToggledIcon(int actionIcon) {
                this.mAction.mToggledIconRes = actionIcon;
                return this;
            }
        	
        	public Builder setActionPriority(int actionPriority) {
        		this.mAction.mPriority = actionPriority;
        		return this;
        	}
        	
        	public Builder setActionResponder(final ActionResponder delegate) {
        		this.mAction.mResponder = delegate;
        		return this;
        	}
        	
        	public Builder setActionToggle(boolean toggled) {
                this.mAction.mIsToggled = toggled;
                return this;
            }
        	
        	/**
        	 * Hands over the Action and drops the builder's reference, so each Builder yields one
        	 * Action and cannot be used after build.
        	 */
        	public Action build() {
        		Action o = this.mAction;
        		this.mAction = null;
        		return o;
        	}
        }
	}
	
	// VIEW ACTIONS
 	public void addAction(final Action item);
	public void addActions(final List<Action> items);
	/**
	 * Removal is by id, matching Action.equals, which compares ids only.
	 */
	public void removeAction(int id);
	public void emptyActions();
	
	// HOME button.
	public void removeBackButton();
	public void addBackButton();
	public void setHomeClickListener(final View.OnClickListener clickListener);
			 
	// FEEDS
	public void setFeedsNavigation(final List<String> feeds, final OnFeedChangeListener delegate);
	public void displayFeed(int index);
	public void showRefreshState(final String leftHeaderText);
	
	/**
	 * Controllers pass null here when a details view is opened over a list.
	 */
	public void onPageChanged(final String pageName);
	public void onNavigationPageDisplaying();
	
	// Back handling.
	public boolean handleBackAction();
	public void setBackHandler(BackListener handler);
	public interface BackListener {
 		public boolean hasBackAction();
 		public boolean handleBackPressed();
 	}
 	
 	public interface OnFeedChangeListener {
		public void onFeedChanged(int position);
	}
}
