package com.dortavik.tesseract.core.config;

import com.dortavik.tesseract.core.annotation.Immutable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * A named configuration property: its type, display details, default and validation. Each with
 * method returns a changed copy.
 */
@Immutable
public final class Field {

  /**
   * Checks one field of a configuration and gives the problem found, or null when it passes.
   */
  @FunctionalInterface
  public interface Validator {
    String validate(Configuration config, Field field);
  }

  /**
   * Fields that are validated together.
   */
  @Immutable
  public static final class Set implements Iterable<Field> {
    private final List<Field> fields;

    private Set(List<Field> fields) {
      this.fields = fields;
    }

    @Override
    public Iterator<Field> iterator() {
      return fields.iterator();
    }
  }

  private final String name;
  private final String displayName;
  private final ConfigDef.Type type;
  private final ConfigDef.Width width;
  private final ConfigDef.Importance importance;
  private final String description;
  private final Object defaultValue;
  private final Validator validator;

  private Field(String name, String displayName, ConfigDef.Type type, ConfigDef.Width width,
      ConfigDef.Importance importance, String description, Object defaultValue,
      Validator validator) {
    this.name = name;
    this.displayName = displayName;
    this.type = type;
    this.width = width;
    this.importance = importance;
    this.description = description;
    this.defaultValue = defaultValue;
    this.validator = validator;
  }

  public static Field create(String name) {
    return new Field(name, name, ConfigDef.Type.STRING, ConfigDef.Width.NONE,
        ConfigDef.Importance.MEDIUM, "", null, null);
  }

  public static Set setOf(Field... fields) {
    return new Set(Arrays.asList(fields));
  }

  /**
   * Defines each field in the ConfigDef, in the given order within the group. A field without a
   * default is optional there; its own validation decides whether it is required.
   */
  public static void group(ConfigDef config, String group, Field... fields) {
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      config.define(field.name, field.type, field.defaultValue, null, field.importance,
          field.description, group, i + 1, field.width, field.displayName);
    }
  }

  public static String isRequired(Configuration config, Field field) {
    String value = config.getString(field);
    return value == null || value.trim().isEmpty() ? "A value is required" : null;
  }

  /**
   * An absent value passes; a present one must parse as the field's type and be above zero.
   */
  public static String isPositiveInteger(Configuration config, Field field) {
    try {
      Number value = config.getNumber(field);
      return value == null || value.longValue() > 0 ? null : "A positive integer is expected";
    } catch (ConfigException e) {
      return "A positive integer is expected";
    }
  }

  public String name() {
    return name;
  }

  ConfigDef.Type type() {
    return type;
  }

  Object defaultValue() {
    return defaultValue;
  }

  String validate(Configuration config) {
    return validator == null ? null : validator.validate(config, this);
  }

  public Field withDisplayName(String displayName) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  public Field withType(ConfigDef.Type type) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  public Field withWidth(ConfigDef.Width width) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  public Field withImportance(ConfigDef.Importance importance) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  public Field withDescription(String description) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  /**
   * A String, Integer or Long matching the field's type.
   */
  public Field withDefault(Object defaultValue) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }

  public Field withValidation(Validator validator) {
    return new Field(name, displayName, type, width, importance, description, defaultValue,
        validator);
  }
}
