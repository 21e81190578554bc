// Stand-in for the host's API: the security filters of a resource's path, such as "authcBasic,perms[x]".
package org.sonatype.plexus.rest.resource;

public class PathProtectionDescriptor
{
  private final String filterExpression;

  public PathProtectionDescriptor(final String pathPattern, final String filterExpression) {
    this.filterExpression = filterExpression;
  }

  public String getFilterExpression() {
    return filterExpression;
  }
}
