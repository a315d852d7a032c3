/*
 * Checks the Logger of package Commons.Logging, reusing Logging.LoggerTest's read and files
 * helpers to find per-level files in a JUnit temporary folder; one test checks entry format, the
 * other a zero retention limit.
 */
package Commons.Logging;

import static Logging.LoggerTest.files;
import static Logging.LoggerTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

	@TempDir
	Path dir;

	@Test
	void initializeWritesTheVersionLineAndEntriesInsideTheFolder() throws Exception {
		Logger.initialize(dir.toString(), LoggerTest.class);
		Logger.addLog("careful", LogLevel.Warning);
		assertTrue(read(dir, LogLevel.Trace, LoggerTest.class).contains("initialized version: "));
		assertTrue(read(dir, LogLevel.Warning, LoggerTest.class)
				.matches("(?s).*: careful \\(\\d\\d:\\d\\d:\\d\\d, Commons\\.Logging\\.LoggerTest line \\d+\\).*"));
	}

	@Test
	void deleteOldLogsDeletesAFilePastItsLevelsLimit() throws Exception {
		Logger.initialize(dir.toString(), LoggerTest.class);
		Logger.addLog("stays", LogLevel.Error);
		// The limit is static and shared, so it is restored in finally.
		int trace = Logger.DELETE_TRACE_OLDER_THAN_DAYS;
		Logger.DELETE_TRACE_OLDER_THAN_DAYS = 0;
		try {
			Logger.deleteOldLogs(dir.toString());
		} finally {
			Logger.DELETE_TRACE_OLDER_THAN_DAYS = trace;
		}
		// Initialize wrote a Trace file and addLog an Error file, so a zero Trace limit leaves
		// only the Error one.
		assertEquals(1, files(dir).size());
		assertTrue(files(dir).iterator().next().startsWith("Error;"));
	}
}
