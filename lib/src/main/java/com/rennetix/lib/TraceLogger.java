package com.rennetix.lib;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class TraceLogger use to write trace log info in to the file
 * Path : sdcard/RennetixJar/
 *
 */
public class TraceLogger {

	/**
	 * Off by default. While false, no method writes to logcat or to the file.
	 */
	static Boolean debugEnabled = false;
	private static String TAG = "Rennetix";

	/**
	 * Debugging an application is as easy as logging state information at
	 * critical points. To add log messages, used info method.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */

	public static void info(String msg) {
		if (debugEnabled) {
			writeToFile("--------: " + msg);
			Log.i(TAG, msg);
		}
	}
	
	/**
	 * Used for showing the errors on the log
	 * @param msg Error msg
	 */

	public static void error(String msg) {
		if (debugEnabled) {
			writeToFile("--------: " + msg);
			Log.e(TAG, msg);
		}
	}
	
	/**
	 * Used for showing the exceptions on the log
	 * @param msg Error msg
	 */
	public static void logException(Exception msg) {
		if (debugEnabled) {
			writeToFile("--------: " + msg);
			Log.e(TAG, msg.toString());
		}
	}

	/**
	 * Debug trace log
	 * @param msg Info msg
	 */
	public static void debug(String msg) {

		if (debugEnabled) {
			writeToFile("--------: " + msg);
			Log.d(TAG, msg);

		}
	}

	/**
	 * Used for showing the number information
	 * @param num Number Information
	 */
	public static void debugNumber(int num) {
		if (debugEnabled) {
			// Writes only to logcat, never to the trace file.
			Log.d(TAG, Integer.toString(num));
		}
	}

	/**
	 * writeToFile(String data) : Writes the trace logs to the file
	 * @param data Trace log Data
	 */
	public static void writeToFile(String data) {
		// Trace files are written only on API level 29 and below; on newer releases this method
		// does nothing.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (!isSDPresent) {
				return;
			}
			Date date = new Date();
			SimpleDateFormat form = new SimpleDateFormat("dd-MM-yyyy");
			String root = Environment.getExternalStorageDirectory().toString() + "/RennetixJar/";
			File myDir = new File(root);
			// The return value is ignored. If the folder cannot be created, createNewFile throws
			// an IOException, which is caught below.
			myDir.mkdirs();
			// One file per day, named MosTraceLog_dd-MM-yyyy.txt.
			File logFile = new File(root, "MosTraceLog_" + form.format(date) + ".txt");
			try {

				if (!logFile.exists()) {
					logFile.createNewFile();

				}
				// Opens the file in append mode and closes it after each message.
				PrintWriter pout = new PrintWriter(new FileWriter(logFile, true));
				pout.append("\n" + date + "\n" + data);
				pout.close();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}
}
