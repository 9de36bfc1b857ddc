/*
 * Contract for a named logger that records events, each with an object payload.
 */
package com.brirara.internal.analytics;

import java.util.Map;

public abstract interface IAnalyticsLogger {
	String getName();
	Map<String,Object> getMap();
	void makeEvent(String name,Object obj);
}
