// Stand-in for the host's API: a REST resource that the host serves under its URI.
package org.sonatype.plexus.rest.resource;

import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public interface PlexusResource
{
  String getResourceUri();

  PathProtectionDescriptor getResourceProtection();

  List<Variant> getVariants();

  Object getPayloadInstance();

  /**
   * @return a Representation, or a String in the first variant's media type
   */
  Object get(Context context, Request request, Response response, Variant variant)
      throws ResourceException;
}
