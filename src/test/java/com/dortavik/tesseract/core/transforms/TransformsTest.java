/*
 * Runs each transform as a worker would, configuring it from alternating key and value strings and
 * applying it to records on topic "orders", partition 2. Filtering is checked by whether apply
 * returns null or the same record, routing by the new topic name, and the offset processor by the
 * fields of the Struct it builds.
 */
package com.dortavik.tesseract.core.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.transforms.Transformation;
import org.junit.jupiter.api.Test;

/**
 * The transforms as a worker runs them: configured with string properties, then applied.
 */
class TransformsTest {

  /**
   * Arguments are read as key then value, so they must come in an even count.
   */
  static <T extends Transformation<SourceRecord>> T configured(T transform, String... props) {
    Map<String, String> configs = new HashMap<>();
    for (int i = 0; i < props.length; i += 2) {
      configs.put(props[i], props[i + 1]);
    }
    transform.configure(configs);
    return transform;
  }

  static SourceRecord record(Object key, Schema valueSchema, Object value) {
    // A fixed topic and partition let the router test see that only the topic changes; the key
    // schema is left null.
    return new SourceRecord(Map.of(), Map.of(), "orders", 2, null, key, valueSchema, value);
  }

  @Test
  void eventFilterDropsListedValuesOnly() {
    EventFilter<SourceRecord> filter = configured(new EventFilter<>(), "values", "d, u");
    // The listed values are trimmed, so " u" also matches; an op of "d" makes apply return null,
    // dropping the record.
    assertNull(filter.apply(record(null, null, Map.of("op", "d"))));
    SourceRecord create = record(null, null, Map.of("op", "c"));
    // An unlisted op returns the very same record, not a copy.
    assertSame(create, filter.apply(create));
    SourceRecord text = record(null, null, "not a map");
    // A value that is not a map passes through unchanged.
    assertSame(text, filter.apply(text));

    // The field setting changes which entry is compared, so a record whose op alone would pass is
    // dropped when its type is listed.
    EventFilter<SourceRecord> byType = configured(new EventFilter<>(), "field", "type",
        "values", "skip");
    assertNull(byType.apply(record(null, null, Map.of("type", "skip", "op", "c"))));
  }

  @Test
  void routerRenamesTheTopicFromTheMessageTimestamp() {
    MessageTimestampRouter<SourceRecord> router = configured(new MessageTimestampRouter<>(),
        "topic.format", "${topic}_${timestamp}",
        "message.timestamp.format", "yyyy-MM-dd HH:mm:ss",
        "topic.timestamp.format", "yyyyMMdd",
        "message.timestamp.keys", "created,updated");
    // Only the second listed key is present, so keys after the first are tried when earlier ones
    // are absent; the parsed time is reprinted as yyyyMMdd into the topic format.
    SourceRecord routed = router.apply(record("k", null, Map.of("updated", "2024-01-15 10:20:30")));
    assertEquals("orders_20240115", routed.topic());
    // The partition from the input record is kept.
    assertEquals(2, routed.kafkaPartition());

    Schema schema = SchemaBuilder.struct().field("created", Schema.STRING_SCHEMA).build();
    Struct struct = new Struct(schema).put("created", "2023-12-31 23:59:59");
    // A Struct value with a schema is read by field name like a map.
    assertEquals("orders_20231231", router.apply(record("k", schema, struct)).topic());

    // None of the listed keys is present, so the router throws rather than keeping the topic.
    assertThrows(DataException.class, () -> router.apply(record("k", null, Map.of("x", "y"))));

    // Without topic.format or topic.timestamp.format, the assertion below shows the default:
    // topic, a hyphen, then the date with dots.
    MessageTimestampRouter<SourceRecord> byDefault = configured(new MessageTimestampRouter<>(),
        "message.timestamp.format", "yyyy-MM-dd", "message.timestamp.keys", "day");
    assertEquals("orders-2024.01.15",
        byDefault.apply(record("k", null, Map.of("day", "2024-01-15"))).topic());
  }

  @Test
  void offsetProcessorBuildsTheFixedStruct() throws Exception {
    // Applied with no properties at all.
    ConnectOffsetDataProcessor<SourceRecord> processor = configured(new ConnectOffsetDataProcessor<>());
    Map<String, Object> offset = Map.of("ts_sec", 1705314030, "file", "mysql-bin.000003",
        "pos", 154, "gtids", "abc:1-5", "row", 1, "server_id", 223344, "event", 2);
    // The key is a list of the connector name and a map holding the server name.
    SourceRecord out = processor.apply(record(List.of("inventory", Map.of("server", "db1")),
        null, offset));
    Struct value = (Struct) out.value();
    // Integer inputs come back as Long for ts_sec and pos, while row and server_id come back as
    // strings.
    assertEquals(1705314030L, value.get("ts_sec"));
    assertEquals("mysql-bin.000003", value.get("file"));
    assertEquals(154L, value.get("pos"));
    assertEquals("1", value.get("row"));
    assertEquals("223344", value.get("server_id"));
    assertEquals("inventory", value.get("connector_name"));
    assertEquals("db1", value.get("server_name"));
    // original_json holds the whole offset value as JSON, which reads back equal to the input map.
    assertEquals(offset, new ObjectMapper().readValue(value.getString("original_json"), Map.class));

    // A key without its server map and an offset with only "file" check the defaults.
    Struct partial = (Struct) processor.apply(record(List.of("inventory"), null,
        Map.of("file", "mysql-bin.000004"))).value();
    assertNull(partial.get("ts_sec"));
    assertNull(partial.get("gtids"));
    // A missing server name becomes an empty string, while missing offset fields stay null.
    assertEquals("", partial.get("server_name"));
    assertEquals("{\"file\":\"mysql-bin.000004\"}", partial.get("original_json"));
  }
}
