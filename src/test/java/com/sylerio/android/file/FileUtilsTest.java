/*
 * Tests FileUtils.getBytes on a plain file and on a zip entry addressed as "archive path!/entry
 * name". It also checks that a missing file, or a missing entry in a valid archive, gives null.
 */
package com.sylerio.android.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsPlainFilesAndZipEntries() throws Exception {
		byte[] data = new byte[2500];
		// A byte pattern of i * 7 (truncated to a byte) makes any shifted or dropped chunk show up
		// as a mismatch.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File plain = folder.newFile("tile.png");
		FileOutputStream out = new FileOutputStream(plain);
		out.write(data);
		out.close();
		File zip = folder.newFile("maps.zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		zout.putNextEntry(new ZipEntry("tiles/1.png"));
		// The entry holds only the first 1500 bytes, so reading the wrong data or the wrong length
		// fails the comparison.
		zout.write(data, 0, 1500);
		zout.closeEntry();
		zout.close();

		assertArrayEquals(data, FileUtils.getBytes(plain.getPath()));
		byte[] entry = new byte[1500];
		System.arraycopy(data, 0, entry, 0, 1500);
		assertArrayEquals(entry, FileUtils.getBytes(zip.getPath() + "!/tiles/1.png"));
	}

	@Test
	public void missingFileOrEntryGivesNull() throws Exception {
		File zip = folder.newFile("empty.zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		// A single entry, "a", keeps the archive valid while it lacks the requested path.
		zout.putNextEntry(new ZipEntry("a"));
		zout.closeEntry();
		zout.close();

		assertNull(FileUtils.getBytes(zip.getPath() + "!/tiles/2.png"));
		assertNull(FileUtils.getBytes(new File(folder.getRoot(), "none.png").getPath()));
	}
}
