/*
 * Serializable description of one download, namely URL, target directory, file name and segment
 * count, which DownloadManager saves and reloads as its record.
 */
package com.brirara.internal.resumingdownload;

import java.io.File;
import java.io.Serializable;

public class FileSite implements Serializable{
	/**
	 * A fixed id keeps saved records loadable as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String url;
	private String filePath;
	private String fileName;
	private int splitCount;

	public FileSite(String sURL, String sPath, String sName, int splitCount) {
		this.url = sURL;
		this.filePath = sPath;
		this.fileName = sName;
		this.splitCount = splitCount;

		// Building a record creates its directory on disk, even before any download starts.
		File f = new File(this.filePath);

		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public String getSiteURL() {
		return url;
	}

	public void setSiteURL(String sURL) {
		this.url = sURL;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String sPath) {
		this.filePath = sPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String sName) {
		this.fileName = sName;
	}

	public int getSplitCount() {
		return splitCount;
	}

	/**
	 * read_nPos overwrites this with the segment count found in the position file.
	 */
	public void setSplitCount(int nCount) {
		splitCount = nCount;
	}
}
