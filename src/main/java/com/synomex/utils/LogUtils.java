/*
 * Static helpers that append formatted log lines to a text file on external storage, and JSON
 * action records to a separate analysis file. The level methods and logThrowable share one lock,
 * so one thread at a time writes the log file. Each of them hands a prefixed line from formatLine
 * to writeToFile. trackAction builds a timestamped JSON record for writeJsonLog, which does not
 * take the lock.
 */
package com.synomex.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.synomex.config.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class LogUtils {

	public static boolean enabled = true;

	private LogUtils() {
	}

	private static Object lock = new Object();

	public static void logThrowable(String tag, Throwable ex) {

		synchronized (lock) {

			if (enabled) {
				return;
			}
			if (ex == null) {
				return;
			}

			// The whole stack trace text is written as a single error-level entry.
			LogUtils.writeToFile(formatLine(3, Log.getStackTraceString(ex)));
		}

	}

	/**
	 * Errors while writing are printed and swallowed, so a logging call never throws to its
	 * caller.
	 */
	private static void writeToFile(StringBuilder sb) {
		try {

			File root = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.appTitle);
			// noinspection ResultOfMethodCallIgnored
			root.mkdirs();
			File f = new File(root, Constants.appName + "_log.txt");

			final int maxSize = 20480;

			// maxSize is in kilobytes. A file of 21,000 KB gives 21000 > 20480, so the file is
			// renamed to a timestamped name and that renamed file is deleted, and logging starts
			// again in a new empty file.
			if ((f.length() / 1024) > maxSize) {
				File old = new File(f.getAbsolutePath() + System.currentTimeMillis());
				f.renameTo(old);
				// noinspection ResultOfMethodCallIgnored
				old.delete();
			}

			if (!f.exists()) {
				// noinspection ResultOfMethodCallIgnored
				f.createNewFile();
			}

			// true opens the file in append mode, keeping earlier entries.
			FileWriter writer = new FileWriter(f, true);
			BufferedWriter bwriter = new BufferedWriter(writer);
			try {
				bwriter.append(sb.toString());
				bwriter.newLine();
				bwriter.flush();
			} finally {
				bwriter.close();
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");

	// priority: 1 debug, 2 verbose, 3 error, 4 warn, 5 info
	private static StringBuilder formatLine(int priority, String input) {

		StringBuilder sb = new StringBuilder();

		// A priority not listed adds no prefix. For example, formatLine(3, "x") gives "E/" plus
		// appName plus "   :   x".
		switch (priority) {
		case 3:
			sb.append("E/");
			break;

		case 4:
			sb.append("W/");
			break;

		case 1:
			sb.append("D/");
			break;

		case 5:
			sb.append("I/");
			break;

		case 2:
			sb.append("V/");
			break;
		}

		sb.append(Constants.appName).append("   ").append(":").append("   ").append(input);

		return sb;
	}

	public static void info(String message) {

		synchronized (lock) {

			if (enabled) {
				return;
			}

			if (TextUtils.isEmpty(message)) {
				return;
			}

			LogUtils.writeToFile(formatLine(5, message));

		}

	}

	public static void debug(String message) {

		synchronized (lock) {

			if (enabled) {
				return;
			}

			if (TextUtils.isEmpty(message)) {
				return;
			}

			LogUtils.writeToFile(formatLine(1, message));

		}

	}

	public static void logWarning(String message) {

		synchronized (lock) {

			if (enabled) {
				return;
			}

			if (TextUtils.isEmpty(message)) {
				return;
			}

			LogUtils.writeToFile(formatLine(4, message));

		}

	}

	public static void error(String message) {

		synchronized (lock) {

			if (enabled) {
				return;
			}

			if (TextUtils.isEmpty(message)) {

				return;
			}

			LogUtils.writeToFile(formatLine(3, message));

		}

	}

	public static void writeJsonLog(JSONObject timedJsonObject) {
		try {
			File f = AppUtils.getClickAnalysisFile();

			if (timedJsonObject == null) {
				return;
			}

			if (!f.exists()) {
				// noinspection ResultOfMethodCallIgnored
				f.createNewFile();
			}

			final int MAX_SIZE = 100;

			// MAX_SIZE is in kilobytes. Once the file reaches 100 KB, every later record is
			// dropped without rotating the file.
			if ((f.length() / 1024) >= MAX_SIZE) {
				return;

			}

			FileWriter writer = new FileWriter(f, true);

			BufferedWriter bwriter = new BufferedWriter(writer);
			try {
				bwriter.append(timedJsonObject.toString());
				bwriter.newLine();
				bwriter.flush();
			} finally {
				bwriter.close();
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void trackAction(String actionOrApi) {
		try {
			JSONObject timedJsonObject = new JSONObject();

			long ut = System.currentTimeMillis();
			// ut holds the epoch time in milliseconds as a string, and ua holds the action or API
			// name.
			timedJsonObject.put("ut", String.valueOf(ut));
			timedJsonObject.put("ua", actionOrApi);

			writeJsonLog(timedJsonObject);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
