package com.evlarix.android;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Desktop versions of the device helpers the library calls: "external storage" is the user's home
 * directory and a notification is written to the log.
 */
public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * @param writable true if the storage must also be writable
	 * @return true if the user's home directory exists (and is writable when asked)
	 */
	public static boolean isExternalStorageMounted(boolean writable) {
		File home = new File(System.getProperty("user.home"));
		return home.isDirectory() && (! writable || home.canWrite());
	}

	/**
	 * Writes the notification as one log line: "#id title: message".
	 */
	public static void postNotification(int id, Context context, String title, String message) {
		Log.i(TAG, "#" + id + " " + title + ": " + message);
	}
}
