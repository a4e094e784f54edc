/*
 * Fetches a file over HTTP through DbClient and unpacks zip archives into a directory. Both
 * methods print an IOException and return false instead of throwing.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.prepareData.DbClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * GETs the url into the file. True only on HTTP 200.
	 */
	public static boolean download(String url, String file) {
		// This makes one attempt with an empty body and zero for both time limits. A null array
		// means the download failed, so no file is created.
		byte[] bytes = DbClient.download(url, "GET", "", null, 0, 0, 1);
		if (bytes == null)
			return false;
		try {
			Files.write(new File(file).toPath(), bytes);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Extracts every entry under destDir, keeping the entry names.
	 */
	public static boolean unzip(String zipFile, String destDir) {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made for each file entry because an archive need not list a
				// directory before its files.
				out.getParentFile().mkdirs();
				Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
