package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;

/**
 * Uploads data files to the servers over FTP.
 */
public class FtpUploader {

	/**
	 * The servers, the setting ftp.servers: a JSON list of {"domain", "ftpserver" ("host" or
	 * "host:port"), "user", "password"}.
	 */
	public static JSONArray getServers() {
		return new JSONArray(ApiConfig.getSetting("ftp.servers"));
	}

	/**
	 * Stores the file under its own name in remoteDir of the server "ftpserver,user,password".
	 * "1" on success, else the server's last reply or the error.
	 */
	public static String upload(String server, String localFile, String remoteDir) {
		// The limit of 3 keeps commas in the password: "h:21,u,p,w" gives the password "p,w".
		String[] parts = server.split(",", 3);
		String[] hostPort = parts[0].split(":");
		FTPClient ftp = new FTPClient();
		try {
			// With no ":port", FTP.DEFAULT_PORT (21) is used.
			ftp.connect(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : FTP.DEFAULT_PORT);
			if (ftp.login(parts[1], parts[2])) {
				// Passive mode and binary type are set after login and before storing; binary
				// keeps the bytes unchanged.
				ftp.enterLocalPassiveMode();
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				try (InputStream in = new FileInputStream(localFile)) {
					if (ftp.storeFile(remoteDir + "/" + new File(localFile).getName(), in))
						return "1";
				}
			}
			// Reached when the login or the store fails; the reply text says which.
			return ftp.getReplyString().trim();
		} catch (IOException e) {
			return e.toString();
		} finally {
			try {
				// Runs on every path; an error while disconnecting is ignored.
				ftp.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
