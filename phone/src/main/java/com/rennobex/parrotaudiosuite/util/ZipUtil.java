/*
 * Holds a list of input paths and an output path, and writes the archive only when zip() is
 * called.
 */
package com.rennobex.parrotaudiosuite.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files, each under its own name, into one zip file.
 */
public class ZipUtil {

	private static final String TAG = ZipUtil.class.getSimpleName();

	private final String[] files;
	private final String zipFile;

	public ZipUtil(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * A failure is only logged.
	 */
	public void zip() {
		byte[] buffer = new byte[8192];
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String file : files) {
				// An unreadable input, or two files with the same base name, throws and ends the
				// loop; try-with-resources still finishes the archive with the entries already
				// written.
				try (FileInputStream in = new FileInputStream(file)) {
					out.putNextEntry(new ZipEntry(new File(file).getName()));
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			DLog.e(TAG, "zip failed: " + zipFile, e);
		}
	}
}
