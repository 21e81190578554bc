// Stand-in for the host's API: base class of components, giving each a logger.
package org.sonatype.sisu.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected Logger getLogger() {
    return log;
  }
}
