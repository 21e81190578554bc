/*
 * Checks two plug-in entry points. One is how a Shiro Subject maps to an Outreach.User, using
 * subjects built as dynamic proxies. The other is that OutreachPlugin refuses to be constructed
 * when its pom.properties names another groupId, shown by loading the class again through a loader
 * that puts a written pom.properties first.
 */
package com.telralix.nexus.plugins.outreach;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.shiro.subject.Subject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;

import static com.telralix.nexus.plugins.outreach.Outreach.User.ADMIN;
import static com.telralix.nexus.plugins.outreach.Outreach.User.ANONYMOUS;
import static com.telralix.nexus.plugins.outreach.Outreach.User.NONE;
import static com.telralix.nexus.plugins.outreach.Outreach.User.USER;
import static com.telralix.nexus.plugins.outreach.Outreach.User.fromSubject;
import static org.junit.Assert.assertEquals;
import static standin.TestSupport.write;

public class OutreachTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a Subject whose hasRole answers from the given roles; every other method called, such
   * as isAuthenticated, answers the authenticated flag.
   */
  private static Subject subject(boolean authenticated, String... roles) {
    return (Subject) Proxy.newProxyInstance(Subject.class.getClassLoader(), new Class<?>[]{Subject.class},
        (proxy, method, args) -> method.getName().equals("hasRole") ? Arrays.asList(roles).contains(args[0]) : authenticated);
  }

  @Test
  public void userFromSubjectFollowsTheRoleOrder() {
    assertEquals(NONE, fromSubject(null));
    // An authenticated subject holding both roles still maps to ANONYMOUS, so the anonymous role
    // is checked before nx-admin; the next line shows nx-admin wins even without authentication.
    assertEquals(ANONYMOUS, fromSubject(subject(true, "nx-admin", "anonymous")));
    assertEquals(ADMIN, fromSubject(subject(false, "nx-admin")));
    assertEquals(USER, fromSubject(subject(true, "other")));
    assertEquals(NONE, fromSubject(subject(false, "other")));
  }

  @Test
  public void pluginRefusesAMismatchedPomProperties() throws Exception {
    File resources = write(tmp.newFolder(), "META-INF/maven/com.telralix.nexus.plugin/nexus-outreach-plugin/pom.properties",
        "groupId=other\nartifactId=nexus-outreach-plugin\nversion=1\n");
    URL classes = OutreachPlugin.class.getProtectionDomain().getCodeSource().getLocation();
    // loads the plug-in class, and its resources, from the given folders first
    ClassLoader loader = new URLClassLoader(new URL[]{resources.toURI().toURL(), classes}, getClass().getClassLoader())
    {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only OutreachPlugin is defined by this loader itself; every other class comes from the
        // parent first, so ApplicationConfiguration is the same class and the constructor lookup
        // below matches.
        return name.equals(OutreachPlugin.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
      }

      @Override
      public URL getResource(String name) {
        // Skipping the parent means a resource lookup through this loader searches the written
        // folder before the classes location, so the mismatched pom.properties is found first.
        return findResource(name);
      }
    };
    try {
      loader.loadClass(OutreachPlugin.class.getName()).getConstructor(ApplicationConfiguration.class)
          .newInstance((Object) null);
    }
    catch (InvocationTargetException e) {
      assertEquals("Plugin groupId mismatch", e.getCause().getMessage());
      return;
    }
    throw new AssertionError("accepted");
  }
}
