/*
 * Records each call on a proxy slf4j Logger and checks which level logThrowable picks. A runtime
 * exception goes to warn; another throwable goes to info, or to debug once debug is enabled; a
 * call without a throwable goes to info.
 */
package com.telralix.nexus.plugins.outreach.internal;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

import static com.telralix.nexus.plugins.outreach.internal.LogUtils.logThrowable;
import static org.junit.Assert.assertEquals;

public class LogUtilsTest
{
  private final List<String> calls = new ArrayList<>();

  private boolean debug;

  /**
   * isDebugEnabled answers the debug field; any other call is recorded as its name plus
   * deepToString of its arguments, so a varargs call shows as a nested list.
   */
  private final Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
      (proxy, method, args) -> {
        if (method.getName().equals("isDebugEnabled")) {
          return debug;
        }
        calls.add(method.getName() + " " + Arrays.deepToString(args));
        return null;
      });

  @Test
  public void throwablesAreLoggedByTheirKind() {
    RuntimeException runtime = new RuntimeException("r");
    IOException io = new IOException("io");
    logThrowable(log, "m", runtime);
    logThrowable(log, "m", io);
    logThrowable(log, "m {}", "a", runtime);
    logThrowable(log, "m {}", "a", io);
    logThrowable(log, "m {}", "a");
    logThrowable(log, "m");
    debug = true;
    logThrowable(log, "m", io);
    logThrowable(log, "m {}", "a", io);
    // The second entry shows that with debug off a checked exception's single message gains
    // "\n{}", while the varargs form keeps its message unchanged.
    assertEquals(Arrays.asList(
        "warn [m, java.lang.RuntimeException: r]",
        "info [m\n{}, java.io.IOException: io]",
        "warn [m {}, [a, java.lang.RuntimeException: r]]",
        "info [m {}, [a, java.io.IOException: io]]",
        "info [m {}, [a]]",
        "info [m]",
        "debug [m, java.io.IOException: io]",
        "debug [m {}, [a, java.io.IOException: io]]"
    ), calls);
  }
}
