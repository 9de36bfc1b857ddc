/*
 * States a SiteFileFetch reports; new fetchers begin as Pause.
 */
package com.brirara.internal.resumingdownload;

import java.io.Serializable;

public enum DownloadState implements Serializable {
	Success, Downloading, Pause, ServerError, IOError, FileVerifyFailed
}
