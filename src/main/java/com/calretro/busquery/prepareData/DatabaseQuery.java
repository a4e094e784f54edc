package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs SQL on the bus database, a MariaDB server reached over JDBC. The setting db.<account> is the
 * JDBC address of each account, with its user (and password, if it has one) as URL parameters.
 */
public class DatabaseQuery {
	static String account;

	public static void setAccount(String name) {
		account = name;
	}

	/**
	 * {"result":[{"data":[column names]}, {"data":[the first row's values as text]}, ...]}, with at
	 * most maxRows rows, all when it is negative. A statement that gives no rows, or fails, gives
	 * {"result":[]}.
	 */
	public static JSONObject query(String sql, int maxRows) {
		JSONArray result = new JSONArray();
		// setAccount must run first. Connection and statement are closed even when the query
		// fails.
		try (Connection con = DriverManager.getConnection(ApiConfig.getSetting("db." + account));
				Statement st = con.createStatement()) {
			// JDBC takes 0 as no limit, so a negative maxRows returns every row.
			st.setMaxRows(Math.max(maxRows, 0));
			// A statement with no result set (an update) leaves the result empty.
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				int columns = rs.getMetaData().getColumnCount();
				JSONArray names = new JSONArray();
				for (int i = 1; i <= columns; i++)
					names.put(rs.getMetaData().getColumnLabel(i));
				result.put(new JSONObject().put("data", names));
				while (rs.next()) {
					JSONArray row = new JSONArray();
					for (int i = 1; i <= columns; i++)
						row.put(rs.getString(i));
					result.put(new JSONObject().put("data", row));
				}
			}
		} catch (SQLException e) {
			// A failure after some rows were read still returns the rows read so far.
			e.printStackTrace();
		}
		return new JSONObject().put("result", result);
	}
}
