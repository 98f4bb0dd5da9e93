/*
 * Finds storage roots and their DCIM folders, and offers small helpers for joining paths and
 * formatting sizes. getStorageRoots combines the primary external storage with every entry of the
 * colon-separated SECONDARY_STORAGE variable. getDcimDirectories then appends DCIM to each root
 * through joinPath.
 */
package ru.pelraro.filemanager.media;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "FileUtils")
public class FileUtils {

	private static final Log LOG = Log.forClass(FileUtils.class);

	public static Map<String, File> getStorageRoots() {
		Map<String, File> map = new HashMap<>(10);

		File sdCard = Environment.getExternalStorageDirectory();
		map.put("sdCard", sdCard);

		String envStoragePaths = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(envStoragePaths)) {
			String[] paths = envStoragePaths.split(":");
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i];
				// The first secondary path gets the key externalSdCard and later ones get an
				// _index suffix, so "/a:/b" gives externalSdCard=/a and externalSdCard_1=/b.
				map.put("externalSdCard" + String.format(i == 0 ? "" : "_%d", i), new File(path));
			}
		}
		return map;
	}

	public static String[] getDcimDirectories() {
		Map<String, File> storages = FileUtils.getStorageRoots();
		File medium = Environment.getExternalStorageDirectory();
		// There is one slot per map entry plus one for the primary storage. The primary DCIM path
		// therefore appears through the sdCard entry and again in the last slot. The order of the
		// earlier slots follows HashMap iteration, not insertion.
		int roots = 0;
		if (storages != null && storages.size() > 0) {
			roots += storages.size();
		}
		File selfDcim = null;
		if (medium != null) {
			roots++;
			selfDcim = new File(medium, Environment.DIRECTORY_DCIM);
		}
		String[] rootsDirs = null;
		if (roots > 0) {
			rootsDirs = new String[roots];
		}

		int i = 0;
		if (storages != null && storages.size() > 0) {
			for (File storageRoot : storages.values()) {
				rootsDirs[i++] = FileUtils.joinPath(storageRoot.getAbsolutePath(), Environment.DIRECTORY_DCIM);
			}
		}
		if (medium != null) {
			// The last slot belongs to medium, because the loop above fills only the slots before
			// it.
			rootsDirs[rootsDirs.length - 1] = selfDcim.getAbsolutePath();
		}
		return rootsDirs;
	}

	/**
	 * Joins the parts with exactly one "/" between them, so ("/sdcard/", "/DCIM") and ("/sdcard",
	 * "DCIM") both give "/sdcard/DCIM". A null on either side returns null.
	 */
	public static String joinPath(String basePath, String pathToJoin) {
		StringBuilder result = new StringBuilder();
		if (basePath != null && pathToJoin != null) {
			result.append(basePath);
			String sep = "/";
			if (!basePath.substring(basePath.length() - 1).equals(sep)) {
				result.append(sep);
			}
			result.append(pathToJoin.startsWith("/") ? pathToJoin.substring(1) : pathToJoin);
		} else {
			return null;
		}
		return result.toString();
	}

	public static String formatSize(long size) {
		// Sizes above 5 MB (5242880 bytes) are shown in megabytes and smaller ones in kilobytes,
		// both rounded to two decimals. For example, 6291456 gives "6.0 MB", 1536 gives "1.5 KB"
		// and exactly 5242880 gives "5120.0 KB".
		return size > 5 * 1024 * 1024 ? String.valueOf(Math.round(((double) size / (1024 * 1024)) * 100.) / 100.) + " MB" : String.valueOf(Math
				.round(((double) size / (1024)) * 100.) / 100.) + " KB";
	}
}
