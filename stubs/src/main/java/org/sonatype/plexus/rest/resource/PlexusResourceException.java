// Stand-in for the host's API: a resource's failure with its status.
package org.sonatype.plexus.rest.resource;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

public class PlexusResourceException
    extends ResourceException
{
  public PlexusResourceException(final Status status, final String description) {
    super(status, description);
  }
}
