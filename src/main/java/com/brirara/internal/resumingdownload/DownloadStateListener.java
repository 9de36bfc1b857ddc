/*
 * Receives per-URL progress and non-running states from the monitor each second.
 */
package com.brirara.internal.resumingdownload;

import java.util.Map;

public interface DownloadStateListener {
	public void progress(Map<String, Float> p);

	public void onDownloadOver(Map<String, DownloadState> m);
}
