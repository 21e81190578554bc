// Stand-in for Restlet 1.1: a request, with the reference of the resource asked for and the client's preferences.
package org.restlet.data;

public class Request
{
  private final Reference resourceRef;

  private final ClientInfo clientInfo = new ClientInfo();

  public Request(final Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }
}
