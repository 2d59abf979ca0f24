/*
 * Resolves a URI to a plain file or to an entry inside a .zip archive, with "!/" separating the
 * archive path from the entry path. getInputStream parses the URI, takes the file object from a
 * synchronized lazy cache keyed by that path, and opens the zip entry or file. getBytes reads that
 * whole stream.
 */
package com.sylerio.android.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	/**
	 * Holds one ZipFile or File per path, filled only through the synchronized getFile and never
	 * emptied.
	 */
	private static HashMap<String, Object> fileCache = new HashMap<String, Object>();
	private static String SEPARATOR_ARCHIVE = "!/";
	private static String EXTENSION_ZIP = ".zip";

	private static void cacheFile(String file) throws Exception {
		Object o = null;
		if (file.endsWith(EXTENSION_ZIP)) {
			o = new ZipFile(file);
		} else {
			o = new File(file);
		}
		if (o != null) {
			fileCache.put(file, o);
		}
	}

	private static synchronized Object getFile(String file) throws Exception {
		if (!fileCache.containsKey(file)) {
			cacheFile(file);
		}
		return fileCache.get(file);
	}

	/**
	 * Example: "a.zip!/img/x.png" gives {"a.zip", "img/x.png"}, while "b.txt" gives {"b.txt", ""}.
	 */
	private static String[] parseArchiveUri(String uri) {
		String[] ret = null;
		int separator = uri.indexOf(SEPARATOR_ARCHIVE);
		if (separator < 0) {
			ret = new String[] { uri, "" };
		} else {
			String filePath = uri.substring(0, separator);
			String entryPath = uri.substring(separator
					+ SEPARATOR_ARCHIVE.length());
			ret = new String[] { filePath, entryPath };
		}
		return ret;
	}

	public static InputStream getInputStream(String uri) throws Exception {
		InputStream ins = null;
		String[] archivePath = parseArchiveUri(uri);
		Object file = getFile(archivePath[0]);
		// A missing zip entry or a nonexistent plain file yields null, not an exception.
		if (file instanceof ZipFile) {
			ZipFile zipFile = (ZipFile) file;
			ZipEntry entry = zipFile.getEntry(archivePath[1]);
			ins = entry != null ? zipFile.getInputStream(entry) : null;
		} else if (file instanceof File && ((File) file).exists()) {
			ins = new FileInputStream((File) file);
		}
		return ins;
	}

	/**
	 * Returns null when nothing could be opened, and the stream is closed even if reading fails.
	 */
	public static byte[] getBytes(String uri) throws Exception {
		InputStream inputStream = getInputStream(uri);
		if (inputStream != null) {
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();

				byte[] data = new byte[1024];

				while (true) {
					int read = bis.read(data, 0, data.length);
					if (read == -1) {
						break;
					}
					buf.write(data, 0, read);
				}

				buf.flush();

				return buf.toByteArray();
			} finally {
				bis.close();
			}
		}
		return null;
	}
}
