// Stand-in for the host's API: the event sent when the host stops.
package org.sonatype.nexus.proxy.events;

import org.sonatype.plexus.appevents.Event;

public class NexusStoppingEvent
    implements Event<Object>
{
}
