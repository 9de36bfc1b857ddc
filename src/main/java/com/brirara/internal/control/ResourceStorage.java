/*
 * Whole-file helpers. loadStorage reads a file fully into memory in 8192-byte chunks, and
 * saveResource replaces a file's contents, creating any missing parent folders first.
 */
package com.brirara.internal.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes whole files.
 */
public class ResourceStorage {

	public static byte[] loadStorage(String path) throws FileNotFoundException, IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** 保存文件，目录不存在时先创建 */
	public static void saveResource(String path, byte[] data) throws FileNotFoundException, IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Opening without append truncates an existing file, so data replaces it completely.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
