/*
 * Exposes the management capability's settings through static lookups against the capability
 * registry and gates its activation on write access to the plugin's temp directory. Each static
 * accessor queries the registry for capabilities of the management type, takes the first reference
 * and reads a property from its context. When no such capability exists, values come back null,
 * and the caller falls back to a default or treats the setting as off. The instance side only
 * supplies an activation condition that probes the temp directory each time it is evaluated.
 */
package com.telralix.nexus.plugins.outreach.internal.capabilities;

import com.google.common.base.Function;
import com.telralix.nexus.plugins.outreach.OutreachPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.appcontext.internal.Preconditions;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport;

@Named(OutreachManagementCapabilityDescriptor.TYPE_ID)
@Singleton
public class OutreachManagementCapability
        extends CapabilitySupport
{
  /**
   * Each Lookup reads one property key, named by the descriptor, from a capability's property map.
   */
  private static final Lookup CACHING_DISABLED = new Lookup(OutreachManagementCapabilityDescriptor.CACHING_DISABLED);

  private static final Lookup BASE_URL = new Lookup(OutreachManagementCapabilityDescriptor.BASE_URL);

  private static final Lookup OVERRIDE_URL = new Lookup(OutreachManagementCapabilityDescriptor.OVERRIDE_URL);

  private final OutreachPlugin plugin;

  /**
   * Reports disabled when no capability of this type is registered, or when the first one found is
   * not active.
   */
  public static boolean isDisabled(final CapabilityRegistry capabilities) {
    Collection<? extends CapabilityReference> references = capabilityReferences(capabilities);
    return references.isEmpty() || !references.iterator().next().context().isActive();
  }

  /**
   * Boolean.valueOf returns false for null, so an absent capability or property means caching
   * stays on. Only a case-insensitive "true" disables it.
   */
  public static boolean isCachingDisabled(final CapabilityRegistry capabilities) {
    return Boolean.valueOf(getValue(capabilities, CACHING_DISABLED));
  }

  /**
   * A null value, from a missing capability or a missing key, falls back to the descriptor's
   * default URL. An empty string is not null and is returned as is.
   */
  public static String getBaseUrl(final CapabilityRegistry capabilities) {
    String url = getValue(capabilities, BASE_URL);

    if (url == null) {
      // fall back to the default URL
      return OutreachManagementCapabilityDescriptor.DEFAULT_BASE_URL;
    }

    return url;
  }

  /**
   * Returns null when no capability exists or the override property is unset. Callers must handle
   * null.
   */
  public static String getOverrideUrl(final CapabilityRegistry capabilities) {
    return getValue(capabilities, OVERRIDE_URL);
  }

  private static class Lookup
          implements Function<Map<String, String>, String>
  {
    private final String key;

    private Lookup(final String key) {
      this.key = key;
    }

    @Override
    public String apply(final Map<String, String> input) {
      return input.get(key);
    }
  }

  /**
   * Returns null if no capability of the type is registered; otherwise applies the lookup to the
   * first reference's properties.
   */
  private static String getValue(final CapabilityRegistry capabilities,
                                 final Function<Map<String, String>, String> lookup)
  {
    Collection<? extends CapabilityReference> references = capabilityReferences(capabilities);
    if (references.isEmpty()) {
      return null;
    }

    // assuming there is only one capability
    return lookup.apply(references.iterator().next().context().properties());
  }

  /**
   * If several capabilities of this type exist, the others see whichever one the collection's
   * iterator yields first.
   */
  private static Collection<? extends CapabilityReference> capabilityReferences(final CapabilityRegistry capabilities) {
    // this part assumes that there is only one capability present of the defined type
    return capabilities.get(
            CapabilityReferenceFilterBuilder.capabilities().withType(OutreachManagementCapabilityDescriptor.TYPE)
    );
  }

  @Inject
  public OutreachManagementCapability(final OutreachPlugin plugin) {
    this.plugin = Preconditions.checkNotNull(plugin, "plugin info was null");
  }

  /**
   * The directory is resolved once, when the condition is built, but each isSatisfied call probes
   * it afresh by creating and deleting a test file.
   */
  @Override
  public Condition activationCondition() {
    final File tmpDir = plugin.getTemporaryDirectory();
    // satisfied only while a file can be created and deleted in the temp directory
    return new Condition() {
      @Override
      public boolean isSatisfied() {
        File test = new File(tmpDir, "outreach.test");
        // A leftover probe file is removed first; if it cannot be deleted, the condition reports
        // unsatisfied.
        if (test.exists() && !test.delete()) {
          getLogger().warn("No write access for temp directory ({}), could not delete file '{}'", tmpDir, test.getName());
          return false;
        }
        try {
          // Only an IOException counts as failure. A false return from createNewFile or delete is
          // not checked.
          test.createNewFile();
          test.delete();
        }
        catch (IOException e) {
          getLogger().warn("No write access for temp directory ({})", tmpDir);
          return false;
        }
        return true;
      }

      @Override
      public Condition bind() {
        return this;
      }

      @Override
      public Condition release() {
        return this;
      }

      @Override
      public String explainSatisfied() {
        return "Outreach temporary Directory is created";
      }

      @Override
      public String explainUnsatisfied() {
        return "Cannot write to Outreach temp directory (" + tmpDir + ")";
      }
    };
  }
}
