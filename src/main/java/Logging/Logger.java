/*
 * Static logger that prints each entry to standard output and, after initialize sets a directory,
 * also appends it to a per-level file. All addLog overloads convert their input to one string and
 * reach addLog(String, LogLevel). That method appends the time and the first caller outside
 * Logger, then calls write_log. Call initialize first: it stores the directory, deletes aged logs,
 * records the calling class for file names and routes uncaught throwables to the Uncaught file.
 * The two-argument form also logs the manifest version.
 */
package Logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.jar.Manifest;

public abstract class Logger {

	/**
	 * Directory prefix ending in a separator; while it is null, entries go to the console only.
	 */
	private static String logpath;

	/**
	 * Renders the throwable's full printed trace, causes included, into one string.
	 */
	public static String stacktostring(Throwable e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Returns Implementation-Version from the first manifest that opens, which is null if the
	 * attribute is absent. Manifests that fail to open are skipped, and "noVersion" is returned
	 * when none opens.
	 */
	private static <T> String get_version_from_manifest(Class<T> clazz) {
		try {
			Enumeration<URL> resources = clazz.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					Manifest manifest = new Manifest(in);
					return manifest.getMainAttributes().getValue("Implementation-Version");
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "noVersion";
	}

	/**
	 * Class that called initialize, embedded in each file name; it is "None" beforehand.
	 */
	private static String initializer = "None";

	/**
	 * Sets up file logging without writing a version entry.
	 */
	public static void initialize(String logpath) {
		// Joins with the platform's separator, so logs becomes logs/ (C:\logs\ on Windows), while a
		// path already ending in one is kept as is.
		Logger.logpath = logpath.endsWith(File.separator) ? logpath : logpath + File.separator;
		// Runs before initializer is set, so a pruning error logged here uses the previous
		// initializer ("None" the first time) in its file name.
		Logger.deleteOldLogs(logpath);
		// All Logger frames are skipped, so this is the external caller, even when entered through
		// initialize(String, Class).
		Logger.initializer = getFirstCaller();
		// Bypasses addLog, so every uncaught throwable lands in the Uncaught file.
		Thread.UncaughtExceptionHandler globalExceptionHandler = (t, e) -> write_log(
				Logger.stacktostring(e) + Logger.getAddendum(),
				Logger.logpath + get_logfile_name(LogLevel.Uncaught));
		Thread.setDefaultUncaughtExceptionHandler(globalExceptionHandler);
	}

	/**
	 * Performs the same setup, then logs the manifest version and OS user at Trace level.
	 */
	public static <T> void initialize(String logpath, Class<T> c) {
		initialize(logpath);
		Logger.addLog(String.format("initialized version: %s, User: %s", get_version_from_manifest(c),
				System.getProperty("user.name")));
	}

	/**
	 * Whole-day age limits read only by deleteOldLogs, so a change applies at the next prune.
	 */
	public static int DELETE_TRACE_OLDER_THAN_DAYS = 30;
	public static int DELETE_WARNING_OLDER_THAN_DAYS = 45;
	public static int DELETE_ERROR_UNCAUGHT_OLDER_THAN_DAYS = 60;

	public static void deleteOldLogs(String logpath) {
		File[] files = new File(logpath).listFiles();
		// the log directory may not exist yet
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = file.getName();
			if (!fileName.endsWith(".log"))
				continue;

			try {
				BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				// Truncated to whole days: 45 days and 20 hours counts as 45, which meets the
				// Warning limit.
				long days_since_creation = attributes.creationTime().toInstant().until(Instant.now(), ChronoUnit.DAYS);
				// Prefixes match the level that get_logfile_name writes first; unmatched .log
				// files are kept.
				if (fileName.startsWith("Trace")) {
					if (days_since_creation >= DELETE_TRACE_OLDER_THAN_DAYS)
						file.delete();
				} else if (fileName.startsWith("Warning")) {
					if (days_since_creation >= DELETE_WARNING_OLDER_THAN_DAYS)
						file.delete();
				} else if (fileName.startsWith("Error") || fileName.startsWith("Uncaught")) {
					if (days_since_creation >= DELETE_ERROR_UNCAUGHT_OLDER_THAN_DAYS)
						file.delete();
				}
			} catch (IOException e) {
				// Logged at Error level; the loop continues with the next file.
				Logger.addLog(e);
			}
		}
	}

	/**
	 * Logs, at Trace level, the class name of this method's caller.
	 */
	public static void log_calling_method() {
		Logger.addLog(getFirstCaller());
	}

	/**
	 * Returns the first frame, innermost first, whose class is not Logger, that is, the code that
	 * entered the logger. Returns null when every frame is Logger's.
	 */
	private static StackTraceElement getFirstCallerSTE() {
		String loggercn = Logger.class.getName();
		StackTraceElement[] stes = new Exception().getStackTrace();
		for (int i = 0; i < stes.length; i++) {
			StackTraceElement ste = stes[i];
			if (!ste.getClassName().equals(loggercn))
				return ste;
		}
		return null;
	}

	private static String getFirstCaller() {
		StackTraceElement ste = getFirstCallerSTE();
		return ste == null ? "CallerNotFound" : ste.getClassName();
	}

	/**
	 * Gives names such as Error;user-4711_app.Main;17.log, separate for each process and changing
	 * with the week of year.
	 */
	private static String get_logfile_name(LogLevel ll) {
		return String.format("%s;%s-%s_%s;%s.log", ll.toString(), System.getProperty("user.name"), getPID(),
				Logger.initializer, Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
	}

	/**
	 * Expects the runtime name to start with the numeric pid before '@', as in 4711@host;
	 * otherwise parseLong throws.
	 */
	private static long getPID() {
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		return Long.parseLong(processName.split("@")[0]);
	}

	/**
	 * Exception overloads append the trace on a new line; without a level they log at Error.
	 */
	public static void addLog(String logtext, Exception e, LogLevel ll) {
		Logger.addLog(logtext + System.lineSeparator() + stacktostring(e), ll);
	}

	public static void addLog(String logtext, Exception e) {
		Logger.addLog(logtext + System.lineSeparator() + stacktostring(e), LogLevel.Error);
	}

	public static void addLog(Exception e, LogLevel ll) {
		Logger.addLog(stacktostring(e), ll);
	}

	public static void addLog(Exception e) {
		Logger.addLog(stacktostring(e), LogLevel.Error);
	}

	/**
	 * Every overload ends here; a null logpath yields a null file path and console-only output.
	 */
	public static void addLog(String logtext, LogLevel ll) {
		write_log(logtext + getAddendum(), Logger.logpath == null ? null : Logger.logpath + get_logfile_name(ll));
	}

	private static String getAddendum() {
		StackTraceElement caller = getFirstCallerSTE();
		return String.format(
				" (" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + ", %s line %s)",
				caller != null ? caller.getClassName() : "None",
				caller != null ? caller.getLineNumber() : "Unknown");
	}

	/**
	 * Plain text defaults to Trace.
	 */
	public static void addLog(String logtext) {
		Logger.addLog(logtext, LogLevel.Trace);
	}

	/**
	 * Serializes file appends across threads so entries are not mixed within a file.
	 */
	private final static Object _lock = new Object();

	/**
	 * Prints the thread-id-prefixed entry unlocked, then appends it on a new line, reopening the
	 * file for each entry. Any failure is printed and swallowed, so write_log does not throw.
	 */
	private static void write_log(String s, String filepath) {
		System.out.println(Thread.currentThread().getId() + ": " + s);
		if (filepath == null)
			return;
		synchronized (_lock) {
			File file = new File(filepath);
			try (BufferedWriter output = new BufferedWriter(new FileWriter(file, true))) {
				output.newLine();
				output.write(Thread.currentThread().getId() + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
