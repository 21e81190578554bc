// Stand-in for Restlet 1.1: a client's preference of some metadata.
package org.restlet.data;

public class Preference<T>
{
  private final T metadata;

  public Preference(final T metadata) {
    this.metadata = metadata;
  }

  public T getMetadata() {
    return metadata;
  }
}
