/*
 * Queues outgoing messages and hands them, oldest first, to one pluggable implementor held by a
 * lazily created singleton. sendMessage adds non-blank text to the queue and then drains it, while
 * refresh drains it without adding anything. Draining stops at the first action the implementor
 * rejects, or as soon as the implementor reports itself inactive. The stopped action and
 * everything after it stay queued for the next refresh or send.
 */
package com.zalnovio.app.e_commerce;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.List;

public class ECommerceManager 
{
	public static final String COMMERSE_SCHEME = "cimp://";
	
	private static final String TAG = "ECommerceManager";
	
	private ECommerceImplementor mImplementor = null;
	/**
	 * Pending actions in arrival order; an entry leaves only after it has been performed
	 * successfully.
	 */
	private List<ImplementorAction> mActions = new ArrayList<ImplementorAction>();
	
	private static ECommerceManager sInstance = null;
	
	public static ECommerceManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ECommerceManager();
		}
		return sInstance;
	}
	
	private ECommerceManager()
	{
	}
	
	public void setImplementor(ECommerceImplementor implementor)
	{
		mImplementor = implementor;
	}
	
	public void refresh()
	{
		runActions();
	}
	
	public void sendMessage(String msg)
	{
		// Blank text is not queued, but the queue is still drained, so a blank send acts like
		// refresh.
		if (!Utils.Strings.isBlankString(msg))
		{
			mActions.add(new SendingMessageAction(msg));
		}
		runActions();
	}
	
	private void runActions()
	{
		// With no implementor set, actions only accumulate until setImplementor and a later
		// refresh or send.
		if (mImplementor != null)
		{
			while (!mActions.isEmpty())
			{
				ImplementorAction action = mActions.get(0);
				
				// Example: with three queued actions where the second returns false, the first is
				// removed and the second and third stay queued.
				if (!mImplementor.isActive() || !action.implement(mImplementor))
				{
					Utils.Log.i(TAG, "Action did not perform");
					return;
				}
				
				Utils.Log.i(TAG, "Action did perform");
				// Removing only after success means a failed action is retried first on the next
				// drain.
				mActions.remove(action);
			}
		}
	}
	
	private abstract class ImplementorAction
	{
		public abstract boolean implement(ECommerceImplementor implementor);
	}
	
	private class SendingMessageAction extends ImplementorAction
	{
		private final String mMessage;
		
		public SendingMessageAction(String message) 
		{
			mMessage = message;
		}

		@Override
		public boolean implement(ECommerceImplementor implementor) 
		{
			boolean didPerform = false;
			if(implementor != null)
			{
				Utils.Log.i(getClass().getSimpleName(), "Sending internal message: " + mMessage);
				
				didPerform = implementor.sendInternalMessage(mMessage);
			}
			return didPerform;
		}
	}
	
	public static interface ECommerceImplementor
	{
		public boolean isActive();
		public boolean sendInternalMessage(String message);
	}
}
