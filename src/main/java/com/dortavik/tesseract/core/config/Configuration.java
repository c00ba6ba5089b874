package com.dortavik.tesseract.core.config;

import com.dortavik.tesseract.core.annotation.Immutable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;

/**
 * Connector or transform properties, read as strings. Getters that take a Field fall back to the
 * field's default when the key is absent.
 */
@Immutable
public final class Configuration {

  private final Map<String, String> props;

  private Configuration(Map<String, String> props) {
    this.props = props;
  }

  public static Configuration from(Map<String, ?> props) {
    Map<String, String> copy = new HashMap<>();
    props.forEach((key, value) -> {
      if (value != null) {
        copy.put(key, value.toString());
      }
    });
    return new Configuration(copy);
  }

  /**
   * The value as given, or null when the key is absent.
   */
  public String getString(String key) {
    return props.get(key);
  }

  public String getString(Field field) {
    return getString(field, null);
  }

  /**
   * The given default applies only when the field has neither a value nor a default of its own.
   */
  public String getString(Field field, String defaultValue) {
    String value = props.get(field.name());
    if (value != null) {
      return value;
    }
    return field.defaultValue() != null ? field.defaultValue().toString() : defaultValue;
  }

  /**
   * The value split by the regex, each part trimmed and empty parts left out.
   */
  public List<String> getStrings(Field field, String regex) {
    String value = getString(field);
    if (value == null) {
      return Collections.emptyList();
    }
    List<String> values = new ArrayList<>();
    for (String part : value.split(regex)) {
      if (!part.trim().isEmpty()) {
        values.add(part.trim());
      }
    }
    return values;
  }

  public Integer getInteger(Field field) {
    Number value = getNumber(field);
    return value == null ? null : value.intValue();
  }

  /**
   * Null when the field has neither a value nor a default.
   */
  public Long getLong(Field field) {
    Number value = getNumber(field);
    return value == null ? null : value.longValue();
  }

  /**
   * Parsed as the field's type; throws ConfigException when the value is not a number of it.
   */
  Number getNumber(Field field) {
    String value = getString(field);
    ConfigDef.Type type = field.type() == ConfigDef.Type.INT ? ConfigDef.Type.INT : ConfigDef.Type.LONG;
    return value == null ? null : (Number) ConfigDef.parseType(field.name(), value, type);
  }

  /**
   * One ConfigValue per field name, holding the problem its validation found, if any.
   */
  public Map<String, ConfigValue> validate(Iterable<Field> fields) {
    Map<String, ConfigValue> results = new LinkedHashMap<>();
    for (Field field : fields) {
      ConfigValue value =
          new ConfigValue(field.name(), getString(field), new ArrayList<>(), new ArrayList<>());
      String problem = field.validate(this);
      if (problem != null) {
        value.addErrorMessage(problem);
      }
      results.put(field.name(), value);
    }
    return results;
  }

  /**
   * Hands each problem to the consumer; false when any field fails.
   */
  public boolean validateAndRecord(Iterable<Field> fields, Consumer<String> problems) {
    boolean valid = true;
    for (ConfigValue value : validate(fields).values()) {
      for (String message : value.errorMessages()) {
        problems.accept("The '" + value.name() + "' value is invalid: " + message);
        valid = false;
      }
    }
    return valid;
  }
}
