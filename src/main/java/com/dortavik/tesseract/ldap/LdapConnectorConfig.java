/*
 * Defines the LDAP connector's configuration fields as immutable Field constants, each built by
 * chaining with-methods onto Field.create. ALL_FIELDS gathers them for validation, while configDef
 * registers them in a Kafka ConfigDef under two groups, LDAP and Connector. Five fields carry
 * isRequired, which also rejects a value that is only whitespace. The poll interval defaults to
 * 60000 milliseconds and must be a positive integer.
 */
package com.dortavik.tesseract.ldap;

import com.dortavik.tesseract.core.config.Field;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Field definitions for the LDAP connector. Each name is the property key read by the connector
 * and the task.
 */
public class LdapConnectorConfig {

  /**
   * An ldap:// URL; the connection is upgraded with StartTLS before binding.
   */
  public static final Field LDAP_URL =
      Field.create("ldap.url")
          .withDisplayName("LDAP URL")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The URL of the LDAP server, such as ldap://localhost:389.");

  public static final Field USER_DN =
      Field.create("ldap.user.dn")
          .withDisplayName("User DN")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The DN of the user to bind as.");

  /**
   * No width is set, so this field keeps the NONE width that Field.create gives. Configuration
   * still reads the value as a plain string.
   */
  public static final Field PASSWORD =
      Field.create("ldap.password")
          .withDisplayName("Password")
          .withType(ConfigDef.Type.PASSWORD)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The password of the user to bind as.");

  public static final Field LDAP_BASE_DN =
      Field.create("ldap.base.dn")
          .withDisplayName("Base DN")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The DN below which entries are searched.");

  /**
   * Names the Kafka topic the entries are written to and the source partition of the offsets.
   */
  public static final Field SERVER_NAME =
      Field.create("ldap.server.name")
          .withDisplayName("Server Name")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.MEDIUM)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The logical name of the LDAP server, used as the Kafka topic.");

  /**
   * As an INT field, Configuration.getNumber parses it as an int. Zero, a negative number, text or
   * a value beyond int range makes isPositiveInteger report a problem. When the key is absent, the
   * 60000 default is parsed instead and passes.
   */
  public static final Field POLL_INTERVAL_MS =
      Field.create("ldap.poll.interval.ms")
          .withDisplayName("Poll Interval ms")
          .withType(ConfigDef.Type.INT)
          .withImportance(ConfigDef.Importance.MEDIUM)
          .withDescription(
              "The minimum number of milliseconds between two searches for changes. Default: 60s")
          .withDefault((int) TimeUnit.SECONDS.toMillis(60))
          .withValidation(Field::isPositiveInteger);

  /**
   * The set checked by the connector's validate and by task start.
   */
  public static Field.Set ALL_FIELDS =
      Field.setOf(LDAP_URL, USER_DN, PASSWORD, LDAP_BASE_DN, SERVER_NAME, POLL_INTERVAL_MS);

  /**
   * Each field's order within its group follows the argument order. In the Connector group,
   * SERVER_NAME gets order 1 and POLL_INTERVAL_MS gets order 2.
   */
  protected static ConfigDef configDef() {
    ConfigDef config = new ConfigDef();
    Field.group(config, "LDAP", LDAP_URL, USER_DN, PASSWORD, LDAP_BASE_DN);
    Field.group(config, "Connector", SERVER_NAME, POLL_INTERVAL_MS);
    return config;
  }
}
