/*
 * Declares a single getter through which a caller supplies an Activity.
 */
package com.brirara.internal.screenshot;

import android.app.Activity;

public interface getActivityInstance {
	Activity getActivityInstance();
}
