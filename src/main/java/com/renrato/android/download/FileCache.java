/*
 * Resolves and creates the app's storage folders, one per FileEnum kind. They sit under a
 * package-named folder on external storage or, without an SD card, under the app's internal files
 * folder. The single instance records each folder it creates or is given in fileDirPathSet, and
 * clear() deletes those folders. File paths are built by appending a name to a kind's folder path.
 * The name is either supplied, a millisecond count, or produced by Md5Util from a URL, so a
 * download and a later lookup of the same URL meet at one path.
 */
package com.renrato.android.download;

import android.os.Environment;

import com.renrato.android.application.MingxinpianApp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FileCache {

	private static FileCache instance = new FileCache();
	private String sdCardRootPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";

	private Set<String> fileDirPathSet = new HashSet<String>();
	final static String IMAGE_PATH = "image/";
	final static String AUDIO_PATH = "audio/";
	final static String CARD_PATH = "card/";
	final static String VIDEO_PATH = "video/";
	final static String TEMP_PATH = "temp/";

	/**
	 * Field initializers run before this body, so sdCardRootPath and fileDirPathSet are ready when
	 * each kind's folder is created and registered here.
	 */
	private FileCache() {
		for (FileEnum fileEnum : FileEnum.values()) {
			fileDirPathSet.add(getCacheDirPath(fileEnum));
		}
	}

	public static FileCache getInstance() {
		return instance;
	}

	public void addFileDir(String newFileDir) {
		// Example: "logs" becomes <app dir>/logs; the string returned by FileUtil is what gets
		// stored, so removeFileDir must be given that same string.
		newFileDir = getAppDirPath() + File.separator + newFileDir;
		fileDirPathSet.add(FileUtil.creatFolderIfNotExists(newFileDir));
	}

	public void removeFileDir(String fileDir) {
		// Set removal needs the exact stored string, but the folder is deleted on disk whether or
		// not it was registered.
		fileDirPathSet.remove(fileDir);
		try {
			FileUtil.deleteFolderFile(fileDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAppDirPath() {
		String localDirPath;
		// Checked on every call, so the returned root follows the SD card state at the time of
		// each call.
		if (FileUtil.hasSdcard())
			localDirPath = FileUtil
					.creatFolderIfNotExists(sdCardRootPath
							+ MingxinpianApp.getInstance().getPackageName());
		else
			localDirPath = MingxinpianApp.getInstance().getFilesDir()
					.getAbsolutePath();
		return localDirPath;
	}

	public String getCacheDirPath(FileEnum fileEnum) {
		// Example: IMAGE gives <app dir>/image/, the trailing slash coming from the enum path,
		// which lets callers append a file name directly.
		String localDirPath = getAppDirPath() + File.separator
				+ fileEnum.getFilePath();
		return FileUtil.creatFolderIfNotExists(localDirPath);
	}

	public String getCacheFilePath(FileEnum fileEnum, String fileName) {
		// Unlike getCacheDirPath this does not create the folder, and no extension is added to
		// fileName.
		String localFilePath = getAppDirPath() + File.separator
				+ fileEnum.getFilePath() + fileName;
		return localFilePath;
	}

	public void clear() {
		for (String dir : fileDirPathSet) {
			try {
				// A failure on one folder is logged and the remaining folders are still tried.
				FileUtil.deleteFolderFile(dir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String createTempFile(String fileName, FileEnum fileEnum) {
		// Example: a null name with IMAGE becomes a millisecond count such as 12345, then
		// 12345.jpg inside the image folder.
		if (fileName == null)
			fileName = System.currentTimeMillis() + "";

		if (fileEnum == FileEnum.IMAGE) {
			fileName += ".jpg";
		} else if (fileEnum == FileEnum.TEMP) {
			fileName += ".txt";
		} else if (fileEnum == FileEnum.CARD) {
			fileName += ".vcf";
		} else if (fileEnum == FileEnum.AUDIO) {
			fileName += ".amr";
		} else if (fileEnum == FileEnum.VIDEO) {
			fileName += ".mp4";
		}

		return FileUtil.createFileIfNotExists(getCacheDirPath(fileEnum)
				+ fileName);
	}

	public String createTempFile(FileEnum fileEnum) {
		return createTempFile(null, fileEnum);
	}

	public String getLocalFile(String URI, FileEnum fileEnum) {
		// Images get a .jpg suffix and other kinds none, so a file stored under this path is found
		// again for the same URL and kind.
		return fileEnum == FileEnum.IMAGE ? (getCacheDirPath(fileEnum)
				+ Md5Util.getMD5Str(URI) + ".jpg")
				: (getCacheDirPath(fileEnum) + Md5Util.getMD5Str(URI));
	}

	public String getLocalFileByUrl(String url, FileEnum fileEnum) {
		String localFilePath = getLocalFile(url, fileEnum);
		File file = new File(localFilePath);
		// Null means no file has been stored yet for this URL and kind.
		if (!file.exists())
			localFilePath = null;
		return localFilePath;
	}

	public Set<String> getFileDirPathSet() {
		// The live set is returned, so changes made by callers also change what clear() deletes.
		return fileDirPathSet;
	}

	public static enum FileEnum {
		IMAGE(IMAGE_PATH), AUDIO(AUDIO_PATH), CARD(CARD_PATH), VIDEO(VIDEO_PATH), TEMP(
				TEMP_PATH);

		private String filePath;

		private FileEnum(String filePath) {
			this.filePath = filePath;
		}

		public String getFilePath() {
			return filePath;
		}

		/**
		 * Enum constants are shared, so a new path affects every later lookup, while folders
		 * registered in the constructor keep their old paths.
		 */
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
	}
}
