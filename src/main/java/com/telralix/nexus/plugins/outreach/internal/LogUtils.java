package com.telralix.nexus.plugins.outreach.internal;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Logging utilities.
 */
public class LogUtils
{
  /**
   * Logs a message with a throwable. Runtime exceptions are logged at WARN level with the
   * stack trace. Other throwables are logged with the stack trace at DEBUG level when debugging
   * is enabled, otherwise at INFO level with the exception message only.
   *
   * @param log     the log statement where to log
   * @param message the log message
   * @param t       the Throwable to log
   */
  public static void logThrowable(final Logger log, final String message, final Throwable t)
  {
    if (t instanceof RuntimeException) { // log as warning only if the exception is a runtime exception
      log.warn(message, t); // this one contains the stack trace
    }
    else if (log.isDebugEnabled()) {
      // if logging at DEBUG level always include the stack trace
      log.debug(message, t); // this one contains the stack trace
    }
    else {
      // otherwise do not include the stack trace
      if (t != null) {
        // this will include the exception message only.
        log.info(message + (message.contains("{}") ? "" : "\n{}"), t.toString());
      }
      else {
        log.info(message, t);
      }
    }
  }

  /**
   * Logs a message with the parameters and a throwable (if found as the last of the given parameters).
   * Runtime exceptions are logged at WARN level with the stack trace. Other throwables are logged with
   * the stack trace at DEBUG level when debugging is enabled, otherwise at INFO level with the
   * exception message only.
   *
   * @param log     the log statement where to log
   * @param message the log message
   * @param params  log parameters including a Throwable to log
   */
  public static void logThrowable(final Logger log, final String message, final Object... params)
  {
    // Without parameters there is no throwable to inspect, so the message goes to INFO
    // unformatted.
    if (params == null || params.length == 0) {
      log.info(message);
      return;
    }

    // Only the last parameter is treated as the throwable; a throwable anywhere else in the array
    // is formatted like any other argument.
    final Object throwable = params[params.length - 1];

    // SLF4J treats a trailing Throwable with no matching placeholder as the exception, which is
    // why this branch and the debug branch print the stack trace.
    if (throwable instanceof RuntimeException) {
      // log as warning only if the exception is a runtime exception
      log.warn(message, params); // this one contains the stack trace
      return;
    }
    else if (throwable instanceof Throwable) {
      if (log.isDebugEnabled()) {
        // if logging at DEBUG level always include the stack trace
        log.debug(message, params); // this one contains the stack trace
        return;
      }
      // otherwise do not include the stack trace
      final Throwable t = (Throwable) throwable;
      if (t != null) {
        // this will include the exception message only.
        final Object[] paramCpy = Arrays.copyOf(params, params.length);
        // Replacing the throwable with its string in a copy leaves the caller's array untouched
        // and makes SLF4J format it as a plain argument, without the stack trace.
        paramCpy[paramCpy.length - 1] = t.toString();
        log.info(message, paramCpy);
      }
      else {
        log.info(message, params);
      }
    }
    else {
      // The last parameter is not a throwable, so every parameter is a plain format argument.
      log.info(message, params);
    }
  }
}
