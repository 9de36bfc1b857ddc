/*
 * Saves a Serializable object to a file with Java serialization and reads it back. object2File
 * replaces any existing file and creates missing parent directories before writing. file2Object
 * returns null for an empty path, a missing file or any read failure.
 */
package com.brirara.internal.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Object序列化保存文件。
 */
public class Object2File {

	/**
	 * 序列化对象后，保存至文件。
	 * 
	 * @param filePath
	 *            要保存的文件路径
	 * @param object
	 *            要保存的对象
	 * @return 保存是否成功
	 */
	public static boolean object2File(String filePath, Serializable object) {
		// A null object is treated as a caller error and throws instead of returning false.
		if (object == null) {
			throw new NullPointerException("要存储的对象不能为空");
		}
		File file = new File(filePath);
		// 存储前先判断文件是否存在，如果存在则删除。
		if (file.exists()) {
			// Deleting first means no earlier object survives at this path once a new write is
			// attempted.
			file.delete();
		}
		// 检查文件夹是否存在， 不存在生成文件夹
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		ObjectOutputStream ooStream = null;
		try {
			file.createNewFile();
			ooStream = new ObjectOutputStream(new FileOutputStream(file));
			ooStream.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed on every path; a close failure is only logged, and true is
			// still returned.
			if (ooStream != null) {
				try {
					ooStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * 从文件中读取对象。
	 * 
	 * @param filePath
	 *            要读取的文件路径
	 * @return 读取到的序列化对象
	 */
	public static Object file2Object(String filePath) {
		if (filePath == null || filePath.equals("")) {
			return null;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		Object readObject = null;
		ObjectInputStream oiStream = null;
		try {
			oiStream = new ObjectInputStream(new FileInputStream(file));
			// Every exception below is only logged, so a corrupt file, an unknown class or an I/O
			// error all yield null, the same as a missing file.
			readObject = oiStream.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (oiStream != null) {
				try {
					oiStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readObject;
	}
}
