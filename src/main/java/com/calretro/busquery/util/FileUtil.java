/*
 * Small file helpers on java.nio and java.io: they read a whole file as text in a named charset,
 * overwrite a file with UTF-8 text, and delete a file or a whole directory tree.
 */
package com.calretro.busquery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	public static String read(String path, String charset) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), charset);
	}

	/**
	 * Writes the text as UTF-8, replacing the file. A failure is only printed.
	 */
	public static void writeFile(String path, String content) {
		try {
			Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void delete(String path, boolean recursive) {
		File file = new File(path);
		// Children go first because File.delete does not remove a directory that still holds
		// entries.
		if (recursive && file.isDirectory()) {
			for (File child : file.listFiles())
				delete(child.getPath(), true);
		}
		file.delete();
	}
}
