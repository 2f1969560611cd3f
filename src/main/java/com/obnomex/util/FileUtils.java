package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers: read a file as text, delete (recursively), unzip into a folder, download a zip.
 */
public final class FileUtils {

	/**
	 * Accepts the "*.json" word index files.
	 */
	public static final FilenameFilter FILE_FILTER = new JsonFileFilter();

	private FileUtils() {
	}

	/**
	 * The whole file decoded as UTF-8, or null when it is missing or cannot be read.
	 */
	public static String readFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int done = 0;
				for (int n; done < data.length && (n = in.read(data, done, data.length - done)) > 0; ) {
					done += n;
				}
				return new String(data, 0, done, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean delete(File file) {
		return delete(file, false);
	}

	/**
	 * With recursive set, a folder is emptied first. Returns whether the file is gone.
	 */
	public static boolean delete(File file, boolean recursive) {
		if (file == null) {
			return true;
		}
		if (recursive && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child, true);
				}
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Unpacks every entry of the zip below destDir; an entry whose path leads outside destDir
	 * fails the whole call. Existing files are replaced only when overwrite is set.
	 */
	public static boolean unzip(File zip, File destDir, boolean overwrite) {
		try {
			String base = destDir.getCanonicalPath();
			ZipFile zipFile = new ZipFile(zip);
			try {
				byte[] buf = new byte[64 * 1024];
				for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
					ZipEntry entry = e.nextElement();
					File target = new File(destDir, entry.getName());
					String path = target.getCanonicalPath();
					if (!path.equals(base) && !path.startsWith(base + File.separator)) {
						return false;
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					if (target.exists() && !overwrite) {
						continue;
					}
					target.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(target);
					try {
						for (int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zipFile.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads url into target. Success needs status 200, and with unpack also a zip that unpacks
	 * into the folder beside target named as target without ".zip" (pdfAV.zip into pdfAV).
	 */
	public static boolean downloadZip(String url, File target, boolean unpack) {
		try {
			HttpResult<Void> result = HttpUtil.downloadToFile(url, target);
			if (!result.isSuccess()) {
				return false;
			}
			String name = target.getName();
			return !unpack || unzip(target, new File(target.getParentFile(), name.substring(0, name.length() - 4)), true);
		} catch (Throwable t) {
			return false;
		}
	}
}
