/*
 * Checks what a ConduitFragment hands to IPageEnvironment. The test registers a dynamic proxy with
 * Injector that records each call as two list entries: the method name, then the first argument,
 * or null when there are no arguments. A plain FragmentActivity under the stock Application hosts
 * PageFragment. Its back listener and its actions are fixed, so the recorded order can be
 * asserted, from its resume through to its pause.
 */
package com.zalnovio.app.pages;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.core.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A page fragment that comes to the front gives the header its back handling and its actions, and
 * takes its back handling away when it leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConduitFragmentTest {

	/**
	 * The back listener always reports a back action and always consumes back, and buildActions
	 * adds exactly one action, with id 2.
	 */
	public static class PageFragment extends ConduitFragment {
		IPageEnvironment.BackListener mBack = new IPageEnvironment.BackListener() {
			@Override
			public boolean hasBackAction() {
				return true;
			}

			@Override
			public boolean handleBackPressed() {
				return true;
			}
		};

		@Override
		protected IPageEnvironment.BackListener getBackListener() {
			return mBack;
		}

		@Override
		protected void buildActions(IPageEnvironment pageEnvironment) {
			pageEnvironment.addAction(new IPageEnvironment.Action.Builder().setActionId(2).build());
		}
	}

	@Test
	public void resumedPageHandsItsBackHandlerAndActionsToTheHeader() {
		final List<Object> calls = new ArrayList<Object>();
		// The proxy returns null for every method, so any IPageEnvironment method with a primitive
		// return type would throw a NullPointerException on unboxing.
		IPageEnvironment environment = (IPageEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPageEnvironment.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName());
						calls.add(args == null ? null : args[0]);
						return null;
					}
				});
		// Every ConduitFragment made while this is registered gets the recorder; the finally block
		// registers null again, so later tests don't receive it.
		Injector.getInstance().registerInjection(IPageEnvironment.class, environment);
		try {
			ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
			PageFragment fragment = new PageFragment();
			controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "page").commit();
			// Runs the commit at once, so the fragment has resumed and the calls are recorded
			// before the asserts read them.
			controller.get().getSupportFragmentManager().executePendingTransactions();
			assertEquals("setBackHandler", calls.get(0));
			assertEquals(fragment.mBack, calls.get(1));
			assertEquals("addAction", calls.get(2));

			// Entries 2 and 3 are addAction and its Action. Pausing appends the next pair, which
			// must clear the back handler with null.
			controller.pause();
			assertEquals("setBackHandler", calls.get(4));
			assertEquals(null, calls.get(5));
		} finally {
			Injector.getInstance().registerInjection(IPageEnvironment.class, null);
		}
	}
}
