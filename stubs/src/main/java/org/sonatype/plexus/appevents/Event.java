// Stand-in for the host's API: an application event.
package org.sonatype.plexus.appevents;

public interface Event<T>
{
}
