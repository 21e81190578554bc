/*
 * Holds the plugin's identity and working directory. At construction it reads its own Maven
 * pom.properties from the classpath, checks that the group and artifact ids match the constants,
 * and keeps the coordinates for id and version lookups. It also computes an "outreach" folder
 * under the application's temporary directory, which is created on first request. Construction
 * fails with an exception if the properties resource is missing or its ids do not match.
 */
package com.telralix.nexus.plugins.outreach;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.plugin.metadata.GAVCoordinate;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Outreach plugin.
 */
@Named
@Singleton
public class OutreachPlugin
        extends ComponentSupport
{
  public static final String GROUP_ID = "com.telralix.nexus.plugin";

  public static final String ARTIFACT_ID = "nexus-outreach-plugin";

  private static final String TMP_DIR_NAME = "outreach";

  /**
   * Field initializers run before the constructor body, so a missing or mismatched pom.properties
   * aborts construction. The constructor's "throws Exception" is what allows this initializer to
   * throw IOException.
   */
  private final GAVCoordinate coordinates = loadCoordinates();

  private File tmpDir;

  @Inject
  public OutreachPlugin(ApplicationConfiguration config)
          throws Exception
  {
    // For example, a temp directory of /data/tmp yields /data/tmp/outreach. The directory is not
    // created here.
    this.tmpDir = new File(checkNotNull(config, "nexus configuration was null").getTemporaryDirectory(), TMP_DIR_NAME).getAbsoluteFile();
  }

  private GAVCoordinate loadCoordinates()
          throws IOException
  {
    // Resolves to /META-INF/maven/com.telralix.nexus.plugin/nexus-outreach-plugin/pom.properties
    // on the classpath.
    URL url = getClass().getResource(String.format("/META-INF/maven/%s/%s/pom.properties", GROUP_ID, ARTIFACT_ID));
    checkState(url != null, "Missing pom.properties");

    Properties props = new Properties();
    InputStream in = url.openStream();
    try {
      props.load(in);
    }
    finally {
      in.close();
    }

    // Missing keys default to "unknown". A missing groupId or artifactId then fails the checks
    // below, while a missing version is kept as "unknown".
    GAVCoordinate gav = new GAVCoordinate(
            props.getProperty("groupId", "unknown"),
            props.getProperty("artifactId", "unknown"),
            props.getProperty("version", "unknown")
    );

    checkState(GROUP_ID.equals(gav.getGroupId()), "Plugin groupId mismatch");
    checkState(ARTIFACT_ID.equals(gav.getArtifactId()), "Plugin artifactId mismatch");
    return gav;
  }

  public GAVCoordinate getCoordinates() {
    return coordinates;
  }

  public String getId() {
    return getCoordinates().getArtifactId();
  }

  public String getVersion() {
    return getCoordinates().getVersion();
  }

  /**
   * Creates the directory, including any missing parents, on first use if it is absent. The result
   * of mkdirs is not checked before the path is returned.
   */
  public File getTemporaryDirectory() {
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }

    return tmpDir;
  }
}
