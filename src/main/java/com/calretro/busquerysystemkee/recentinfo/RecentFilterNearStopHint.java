package com.calretro.busquerysystemkee.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemkee.Config;

import java.util.HashMap;

/**
 * Saved settings, one "mode=value" a line in the file recentfilternearstophint of Config.rootPath
 * (30 language, 61 widget layout file name, 62 widget layout base name). Read once, kept until
 * resetfile.
 */
public class RecentFilterNearStopHint {

	static HashMap<Integer, String> modes = null;

	public static String readRecentMode(int mode) {
		// The file is read only on the first call after start or after resetfile. A missing or
		// unreadable file leaves the map empty, so every mode reads as null.
		if (modes == null) {
			modes = new HashMap<Integer, String>();
			try {
				for (String line : FileUtil.read(Config.rootPath + "/recentfilternearstophint", "UTF-8").split("\n")) {
					int i = line.indexOf('=');
					// Lines with no key before '=' are skipped. A key that is not a number throws,
					// which stops the reading but keeps the lines already read.
					if (i > 0)
						modes.put(Integer.parseInt(line.substring(0, i).trim()), line.substring(i + 1).trim());
				}
			} catch (Exception e) {
			}
		}
		return modes.get(mode);
	}

	public static void resetfile() {
		modes = null;
	}
}
