/*
 * Static, mutable server address and HTTP credentials shared by the app; an empty user name makes
 * authNeeded false.
 */
package com.renvirex.xmobile.platform1;

public class ServerConnection {
	public static String serverUrl = "http://localhost:8080", authUser = "", authPass = "";

	public static boolean authNeeded() {
		return !authUser.isEmpty();
	}

	public static String getAuthUser() {
		return authUser;
	}

	public static String getAuthPass() {
		return authPass;
	}
}
