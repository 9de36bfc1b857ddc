/*
 * Receives the saved file path of a screenshot on success, or an error text on failure.
 */
package com.brirara.internal.screenshot;

public interface ScreenShotCallback {
	void onSuccess(String uri);
	void onFailed(String msg);
}
