/*
 * Sends each analytics record, and each shared data map, to every provider in a list that is built
 * once by reflection. The provider classes are named in a static list, and each one must declare a
 * constructor that takes a Context. Providers receive calls in the order their names were added to
 * that list.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class AnalyticsImpl implements IAnalytics {

	/**
	 * Provider order here is the order in which records are delivered.
	 */
	private static ArrayList<String> providersClassNameList = new ArrayList<String>();

	static {
		providersClassNameList.add(GoogleAnalyticsManager.class.getName());
		providersClassNameList.add(UsageAnalyticsManager.class.getName());
	}

	private ArrayList<IAnalyticsProvider> providersList = new ArrayList<IAnalyticsProvider>();

	/**
	 * A single try wraps the whole loop, so an error creating one provider stops the ones after
	 * it, while providers already created stay in the list.
	 */
	private AnalyticsImpl(Context context) {
		try {
			for (String className : providersClassNameList) {
				Class<?> providerClass = Class.forName(className);

				Constructor<?> ctor = providerClass.getDeclaredConstructor(Context.class);
				// Lets the provider constructors be non-public.
				ctor.setAccessible(true);

				IAnalyticsProvider analyticsProvider = (IAnalyticsProvider) ctor
						.newInstance(context);

				if (analyticsProvider != null) {
					providersList.add(analyticsProvider);
				}
			}

		} catch (Throwable tr) {
			Utils.Log.e("AnalyticsImpl", "AnalyticsImpl constructor problem", tr);
		}
	}

	@Override
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject analyticsBuilderObject) {
		processRecord(analyticsBuilderObject);
	}

	@Override
	public void setData(HashMap<String, Object> dataParams) {
		// Data and records go to every provider in turn; a provider that throws stops delivery to
		// the providers after it.
		if (providersList != null) {
			for (IAnalyticsProvider provider : providersList) {
				provider.setData(dataParams);
			}
		}
	}

	private void processRecord(AnalyticsBuilderObject analyticsBuilderObject) {
		if (providersList != null) {
			for (IAnalyticsProvider provider : providersList) {
				provider.processRecord(analyticsBuilderObject);
			}
		}
	}
}
