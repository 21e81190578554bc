// Stand-in for the host's capability registry: keeps the capabilities, one per type, in a properties file.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Named;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport;

import static org.sonatype.nexus.plugins.capabilities.CapabilityType.capabilityType;

public class Capabilities
    implements CapabilityRegistry
{
  private final Host host;

  private final File file;

  private final Class<?>[] capabilityClasses;

  private final Map<CapabilityType, Entry> entries = new LinkedHashMap<CapabilityType, Entry>();

  /**
   * @param capabilityClasses the capabilities, each named by the type id of its descriptor
   */
  public Capabilities(final Host host, final File file, final Class<?>... capabilityClasses) {
    this.host = host;
    this.file = file;
    this.capabilityClasses = capabilityClasses;
  }

  @Override
  public synchronized CapabilityReference add(final CapabilityType type, final boolean enabled, final String notes,
                                              final Map<String, String> properties)
      throws Exception
  {
    Map<String, String> values = properties == null
        ? new HashMap<String, String>()
        : new HashMap<String, String>(properties);
    validate(descriptor(type).validator(), values);
    Entry entry = new Entry(type, enabled, values);
    // In this stub, adding a type that is already kept replaces its entry. The host's registry
    // instead gives every added capability its own identity and can keep several of one type.
    entries.put(type, entry);
    save();
    return entry;
  }

  @Override
  public synchronized Collection<Entry> get(final Predicate<CapabilityReference> filter) {
    return new ArrayList<Entry>(Collections2.filter(entries.values(), filter));
  }

  /**
   * Replaces the properties and the enabled flag of the capability of the type, from the fields of its
   * descriptor's form, creating the capability when there is none.
   *
   * @return the capability, or null when the type has no exposed descriptor
   * @throws IllegalArgumentException with the validator's messages when the properties are invalid
   */
  public synchronized Entry put(final String typeId, final Map<String, String> form) throws Exception {
    CapabilityDescriptorSupport descriptor = descriptor(capabilityType(typeId));
    if (descriptor == null || !descriptor.isExposed()) {
      return null;
    }
    Map<String, String> values = new HashMap<String, String>();
    for (FormField field : descriptor.formFields()) {
      if (form.containsKey(field.getId())) {
        values.put(field.getId(), form.get(field.getId()));
      }
    }
    validate(descriptor.validator(new CapabilityIdentity(typeId)), values);
    Entry entry = entries.get(descriptor.type());
    if (entry == null) {
      entry = new Entry(descriptor.type(), false, values);
      entries.put(entry.type, entry);
    }
    entry.enabled = Boolean.parseBoolean(form.get("enabled"));
    entry.properties = values;
    save();
    return entry;
  }

  public synchronized void load() throws Exception {
    if (!file.exists()) {
      return;
    }
    Properties stored = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      stored.load(in);
    }
    finally {
      in.close();
    }
    for (String key : stored.stringPropertyNames()) {
      if (key.endsWith(".enabled")) {
        String typeId = key.substring(0, key.length() - ".enabled".length());
        Map<String, String> values = new HashMap<String, String>();
        for (String name : stored.stringPropertyNames()) {
          if (name.startsWith(typeId + ".property.")) {
            values.put(name.substring((typeId + ".property.").length()), stored.getProperty(name));
          }
        }
        entries.put(capabilityType(typeId), new Entry(capabilityType(typeId), Boolean.parseBoolean(stored.getProperty(key)), values));
      }
    }
  }

  private void save() throws Exception {
    Properties stored = new Properties();
    for (Entry entry : entries.values()) {
      stored.setProperty(entry.type + ".enabled", String.valueOf(entry.enabled));
      for (Map.Entry<String, String> property : entry.properties.entrySet()) {
        stored.setProperty(entry.type + ".property." + property.getKey(), property.getValue());
      }
    }
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      stored.store(out, "capabilities");
    }
    finally {
      out.close();
    }
  }

  private CapabilityDescriptorSupport descriptor(final CapabilityType type) {
    for (CapabilityDescriptorSupport descriptor : host.components(CapabilityDescriptorSupport.class)) {
      if (descriptor.type().equals(type)) {
        return descriptor;
      }
    }
    return null;
  }

  private static void validate(final Validator validator, final Map<String, String> properties) {
    ValidationResult result = validator.validate(properties);
    if (!result.isValid()) {
      throw new IllegalArgumentException(Joiner.on('\n').join(result.violations()));
    }
  }

  public class Entry
      implements CapabilityReference, CapabilityContext
  {
    private final CapabilityType type;

    private final Condition condition;

    private boolean enabled;

    private Map<String, String> properties;

    private Entry(final CapabilityType type, final boolean enabled, final Map<String, String> properties)
        throws Exception
    {
      this.type = type;
      this.enabled = enabled;
      this.properties = properties;
      this.condition = ((CapabilitySupport) host.create(capabilityClass(type))).activationCondition();
    }

    private Class<?> capabilityClass(final CapabilityType type) {
      for (Class<?> capabilityClass : capabilityClasses) {
        if (capabilityClass.getAnnotation(Named.class).value().equals(type.toString())) {
          return capabilityClass;
        }
      }
      throw new IllegalArgumentException("No capability of type " + type);
    }

    @Override
    public CapabilityContext context() {
      return this;
    }

    @Override
    public CapabilityType type() {
      return type;
    }

    @Override
    public boolean isActive() {
      return enabled && condition.isSatisfied();
    }

    @Override
    public Map<String, String> properties() {
      return properties;
    }

    /**
     * @return the type, the flags and the properties, and why it is not active when it is enabled
     */
    @Override
    public String toString() {
      boolean active = isActive();
      return type + " enabled=" + enabled + " active=" + active + " " + properties
          + (enabled && !active ? " (" + condition.explainUnsatisfied() + ")" : "");
    }
  }
}
