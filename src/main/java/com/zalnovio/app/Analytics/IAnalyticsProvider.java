/*
 * Contract for each analytics back end: take a record, flush queued data and accept settings.
 */
package com.zalnovio.app.Analytics;

import java.util.HashMap;

public interface IAnalyticsProvider {

	void processRecord(AnalyticsBuilderObject analyticsbuilderObject);
	
	void dispatch();
	
	void setData(HashMap<String, Object> dataParams);
}
