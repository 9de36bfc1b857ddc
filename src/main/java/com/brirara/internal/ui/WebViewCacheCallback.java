/*
 * Receives a loaded URL or a failure; the tracking hook does nothing by default.
 */
package com.brirara.internal.ui;

public abstract class WebViewCacheCallback {

    public abstract void pathLoaded(String url);

    public abstract void failLoaded();

    public void onTrackingNeeded(){}

}
