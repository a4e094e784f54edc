package com.calretro.busquerysystemkee.recentinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The favourites ("extra info") file: one favourite a line, key TAB value, and a third field "1"
 * on the favourites chosen for the widget's shortcut buttons. Re-read on every call.
 */
public class FavoriteStop {

	/**
	 * Null until setFavoriteStopExtraInfoFile is called.
	 */
	static String extraInfoFile = null;

	public static void setFavoriteStopExtraInfoFile(String dir, String fileName) {
		extraInfoFile = dir + "/" + fileName;
	}

	public static HashMap<String, String> readExtraInfoMap() {
		return read(false);
	}

	public static HashSet<String> readShortCut() {
		// A copy of the keys, not a view of the map.
		return new HashSet<String>(read(true).keySet());
	}

	static HashMap<String, String> read(boolean shortCutOnly) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			for (String line : FileUtil.read(extraInfoFile, "UTF-8").split("\n")) {
				String[] fields = line.split("\t");
				// Lines with fewer than two fields are skipped, and a later line wins for a
				// repeated key. Values are trimmed but keys are not.
				if (fields.length >= 2 && (!shortCutOnly || fields.length > 2 && fields[2].trim().equals("1")))
					map.put(fields[0], fields[1].trim());
			}
		} catch (Exception e) {
		}
		return map;
	}
}
