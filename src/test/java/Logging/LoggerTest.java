/*
 * Tests Logging.Logger by letting it write into a fresh JUnit temporary folder and reading each
 * level's file back; the public static helpers read and files are reused by the Commons.Logging
 * test. Static retention limits are restored in finally, as they outlive each test.
 */
package Logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoggerTest {

	@TempDir
	Path dir;

	/**
	 * Reads the file named Level;user-pid_initializer;week.log in dir, for either package's LogLevel.
	 */
	public static String read(Path dir, Object level, Class<?> initializer) throws Exception {
		// Level goes through %s, so either package's enum fits; Warning, user u, pid 42, this
		// class and week 7 give Warning;u-42_Logging.LoggerTest;7.log.
		return Files.readString(dir.resolve(String.format("%s;%s-%s_%s;%s.log", level, System.getProperty("user.name"),
				ProcessHandle.current().pid(), initializer.getName(), Calendar.getInstance().get(Calendar.WEEK_OF_YEAR))));
	}

	public static Set<String> files(Path dir) {
		return Set.of(dir.toFile().list());
	}

	@Test
	void initializeWritesTheVersionLineAndEntriesInsideTheFolder() throws Exception {
		Logger.initialize(dir.toString(), LoggerTest.class);
		Logger.addLog("hello");
		String trace = read(dir, LogLevel.Trace, LoggerTest.class);
		assertTrue(trace.contains("initialized version: "));
		assertTrue(trace.contains(", User: " + System.getProperty("user.name") + " ("));
		assertTrue(trace.matches("(?s).*: hello \\(\\d\\d:\\d\\d:\\d\\d, Logging\\.LoggerTest line \\d+\\).*"), trace);
	}

	@Test
	void overloadsWriteToTheirLevelsFiles() throws Exception {
		// The one-argument form is still expected to name files after this test class, as the
		// reads below show, and to write no version line.
		Logger.initialize(dir.toString());
		Logger.addLog("plain");
		Logger.addLog("failed", new IllegalStateException("boom"));
		Logger.addLog(new IllegalArgumentException("bad"), LogLevel.Warning);
		String trace = read(dir, LogLevel.Trace, LoggerTest.class);
		assertTrue(trace.contains(": plain ("));
		assertFalse(trace.contains("initialized version"));
		String nl = System.lineSeparator();
		// An entry with an exception holds the message, a line separator, the exception's toString
		// and its stack trace, whose first frame is in this class.
		assertTrue(read(dir, LogLevel.Error, LoggerTest.class)
				.contains("failed" + nl + "java.lang.IllegalStateException: boom" + nl + "\tat Logging.LoggerTest."));
		assertTrue(read(dir, LogLevel.Warning, LoggerTest.class).contains("java.lang.IllegalArgumentException: bad"));
	}

	@Test
	void logCallingMethodLogsTheCallerClassAtTraceAndToStdout() throws Exception {
		Logger.initialize(dir.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is swapped for a buffer and restored in finally so later tests print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			Logger.log_calling_method();
		} finally {
			System.setOut(out);
		}
		// Matches a number, a colon, the caller's class name and a time starting with two digits,
		// in both stdout and the Trace file.
		String entry = "(?s).*\\d+: Logging\\.LoggerTest \\(\\d\\d:.*";
		assertTrue(printed.toString().matches(entry));
		assertTrue(read(dir, LogLevel.Trace, LoggerTest.class).matches(entry));
	}

	@Test
	void uncaughtExceptionOfAnyThreadLandsInTheUncaughtFile() throws Exception {
		Logger.initialize(dir.toString());
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("lost");
		});
		thread.start();
		// join returns only after the thread has ended, by which time its uncaught exception has
		// gone to the handler.
		thread.join();
		assertTrue(read(dir, LogLevel.Uncaught, LoggerTest.class).contains("java.lang.IllegalStateException: lost"));
	}

	@Test
	void deleteOldLogsDeletesEachLevelPastItsOwnLimit() throws Exception {
		// The .txt file is not a log and must survive every pass.
		for (String name : new String[] { "Trace;a.log", "Warning;a.log", "Error;a.log", "Uncaught;a.log", "Trace;a.txt" })
			Files.createFile(dir.resolve(name));
		int trace = Logger.DELETE_TRACE_OLDER_THAN_DAYS, warning = Logger.DELETE_WARNING_OLDER_THAN_DAYS,
				error = Logger.DELETE_ERROR_UNCAUGHT_OLDER_THAN_DAYS;
		try {
			Logger.deleteOldLogs(dir.toString());
			assertEquals(5, files(dir).size());
			// Setting one limit to zero deletes just that level's files; Error and Uncaught share
			// one limit.
			Logger.DELETE_TRACE_OLDER_THAN_DAYS = 0;
			Logger.deleteOldLogs(dir.toString());
			assertEquals(Set.of("Warning;a.log", "Error;a.log", "Uncaught;a.log", "Trace;a.txt"), files(dir));
			Logger.DELETE_WARNING_OLDER_THAN_DAYS = 0;
			Logger.deleteOldLogs(dir.toString());
			assertEquals(Set.of("Error;a.log", "Uncaught;a.log", "Trace;a.txt"), files(dir));
			Logger.DELETE_ERROR_UNCAUGHT_OLDER_THAN_DAYS = 0;
			Logger.deleteOldLogs(dir.toString());
			assertEquals(Set.of("Trace;a.txt"), files(dir));
			// A missing folder must not throw.
			Logger.deleteOldLogs(dir.resolve("missing").toString());
		} finally {
			Logger.DELETE_TRACE_OLDER_THAN_DAYS = trace;
			Logger.DELETE_WARNING_OLDER_THAN_DAYS = warning;
			Logger.DELETE_ERROR_UNCAUGHT_OLDER_THAN_DAYS = error;
		}
	}
}
