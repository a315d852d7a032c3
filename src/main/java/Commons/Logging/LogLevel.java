/*
 * Fixed set of levels; each name also prefixes log file names.
 */
package Commons.Logging;

public enum LogLevel {
    Error, Warning, Trace, Uncaught
}
