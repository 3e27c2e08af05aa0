/*
 * Logging contract for the org.sqlite.util package, with a trace-level check, formatted messages
 * taking up to two arguments, and error calls carrying a Throwable.
 */
package org.sqlite.util;

public interface Logger {
    boolean isTraceEnabled();

    void trace(String format, Object arg1, Object arg2);

    void info(String format, Object arg1, Object arg2);

    void warn(String message);

    void error(String message, Throwable throwable);

    void error(String format, Object arg, Throwable throwable);

    void error(String format, Object arg1, Object arg2, Throwable throwable);
}
