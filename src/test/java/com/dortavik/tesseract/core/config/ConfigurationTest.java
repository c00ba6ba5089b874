/*
 * Exercises Configuration against the Kinesis and LDAP field definitions: field defaults filling
 * absent keys, validation results per field and as recorded messages, and the ConfigDefs the
 * connectors expose.
 */
package com.dortavik.tesseract.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavik.tesseract.kinesis.KinesisConnector;
import com.dortavik.tesseract.kinesis.KinesisConnectorConfig;
import com.dortavik.tesseract.ldap.LdapConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

  @Test
  void fieldDefaultsApplyWhenKeysAreAbsent() {
    Configuration config = Configuration.from(Map.of("kinesis.stream", "s"));
    // The key is absent, so the field's own default is returned; on the next line it also wins
    // over the explicit "x", which applies only when the field has no default.
    assertEquals("TRIM_HORIZON", config.getString(KinesisConnectorConfig.KINESIS_POSITION));
    assertEquals("TRIM_HORIZON", config.getString(KinesisConnectorConfig.KINESIS_POSITION, "x"));
    assertEquals("s", config.getString(KinesisConnectorConfig.KINESIS_STREAM, "x"));
    // The topic key is absent and the field gives no default, so the caller's "x" comes back.
    assertEquals("x", config.getString(KinesisConnectorConfig.KAFKA_TOPIC, "x"));
    assertEquals(500, config.getInteger(KinesisConnectorConfig.KINESIS_RECORD_LIMIT));
    assertEquals(5000L, config.getLong(KinesisConnectorConfig.KINESIS_EMPTY_RECORDS_BACKOFF_MS));
    // Neither a value nor a default, so getNumber returns null and getLong passes it through.
    assertNull(config.getLong(KinesisConnectorConfig.KINESIS_SHARD_TIMESTAMP));
    // " a, ,b " splits into " a", " " and "b "; each is trimmed and the blank middle part is
    // dropped.
    assertEquals(List.of("a", "b"), Configuration.from(Map.of("values", " a, ,b "))
        .getStrings(Field.create("values"), ","));
  }

  @Test
  void validationReportsMissingRequiredAndNonPositiveValues() {
    // Each entry fails its own way: a blank topic fails isRequired after trimming, "0" parses but
    // is not above zero, and "ten" does not parse; kinesis.stream is absent and required, making
    // four failures.
    Configuration config = Configuration.from(Map.of("kafka.topic", " ",
        "kinesis.record.limit", "0", "kinesis.throughput.exceeded.backoff.ms", "ten"));
    Map<String, ConfigValue> results = config.validate(KinesisConnectorConfig.ALL_FIELDS);
    assertFalse(results.get("kinesis.stream").errorMessages().isEmpty());
    assertFalse(results.get("kafka.topic").errorMessages().isEmpty());
    assertFalse(results.get("kinesis.record.limit").errorMessages().isEmpty());
    assertFalse(results.get("kinesis.throughput.exceeded.backoff.ms").errorMessages().isEmpty());
    assertTrue(results.get("kinesis.empty.records.backoff.ms").errorMessages().isEmpty());
    assertTrue(results.get("kinesis.shard.timestamp").errorMessages().isEmpty());

    List<String> problems = new ArrayList<>();
    assertFalse(config.validateAndRecord(KinesisConnectorConfig.ALL_FIELDS, problems::add));
    // One message per failing field, since each validator gives at most one problem.
    assertEquals(4, problems.size());
    // validate keeps ALL_FIELDS order in a LinkedHashMap, so the stream field, checked first, is
    // reported first.
    assertTrue(problems.get(0).contains("kinesis.stream"));
    // With the two required keys present, every other field falls back to a default that passes.
    assertTrue(Configuration.from(Map.of("kinesis.stream", "s", "kafka.topic", "t"))
        .validateAndRecord(KinesisConnectorConfig.ALL_FIELDS, problems::add));
  }

  @Test
  void connectorsGiveTheirConfigDefs() {
    ConfigDef kinesis = new KinesisConnector().config();
    assertEquals("Kinesis", kinesis.configKeys().get("kinesis.stream").group);
    assertEquals(ConfigDef.Type.INT, kinesis.configKeys().get("kinesis.record.limit").type);
    assertEquals(500, kinesis.configKeys().get("kinesis.record.limit").defaultValue);
    assertEquals(ConfigDef.Type.PASSWORD, new LdapConnector().config()
        .configKeys().get("ldap.password").type);
    // The LDAP connector defines six fields across its two groups.
    assertEquals(6, new LdapConnector().config().configKeys().size());
  }
}
