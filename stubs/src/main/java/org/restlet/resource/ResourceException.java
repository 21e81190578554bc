// Stand-in for Restlet 1.1: a failure answered with its status and description.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException
    extends Exception
{
  private final Status status;

  public ResourceException(final Status status, final String description) {
    super(description);
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
