// Stand-in for the host's API: the host's own configuration, an ApplicationConfiguration.
package org.sonatype.nexus.configuration.application;

public interface NexusConfiguration
    extends ApplicationConfiguration
{
}
