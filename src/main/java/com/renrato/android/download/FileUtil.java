package com.renrato.android.download;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Folder and file helpers for the download cache (FileCache).
 */
public class FileUtil {

	/**
	 * True while external storage is mounted read-write.
	 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Makes the folder and its parents when missing. The path is handed back as given, so a
	 * trailing "/" stays.
	 */
	public static String creatFolderIfNotExists(String folderPath) {
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folderPath;
	}

	/**
	 * Makes an empty file, and its folder, when missing. The path is handed back as given.
	 */
	public static String createFileIfNotExists(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}

	/**
	 * Deletes the folder with everything in it. A folder that does not exist is left alone.
	 */
	public static void deleteFolderFile(String folderPath) throws IOException {
		FileUtils.deleteDirectory(new File(folderPath));
	}
}
