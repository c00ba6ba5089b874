/*
 * Checks the timestamp extractors as a storage sink calls them: configure with an empty map, then
 * extract from a SinkRecord. The record value is a change envelope, a bare row, or a Filebeat
 * event map. row and envelope fill the schemas with fixed, distinct numbers, so an extractor that
 * reads the wrong field fails its assertion. The last test feeds the same Filebeat event map to
 * FilebeatPayloadJsonConverter and inspects the JSON it writes.
 */
package com.dortavik.tesseract.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortavik.tesseract.login.FilebeatPayloadCreatedAtTimestampExtractor;
import com.dortavik.tesseract.login.FilebeatPayloadJsonConverter;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.storage.Converter;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The five timestamp extractors as the storage sink calls them, and the Filebeat converter.
 */
class TimestampExtractorsTest {

  /**
   * ROW is optional so the envelope's after field can be null, as it is for a delete. created_at
   * is optional so row(null) is allowed.
   */
  static final Schema ROW = SchemaBuilder.struct().optional().field("id", Schema.INT64_SCHEMA)
      .field("created_at", Schema.OPTIONAL_INT64_SCHEMA)
      .field("last_updated_at", Schema.OPTIONAL_INT64_SCHEMA).build();
  static final Schema SOURCE = SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA)
      .field("db", Schema.OPTIONAL_STRING_SCHEMA).field("table", Schema.OPTIONAL_STRING_SCHEMA)
      .field("ns", Schema.OPTIONAL_STRING_SCHEMA).build();
  static final Schema ENVELOPE = SchemaBuilder.struct().field("before", ROW).field("after", ROW)
      .field("source", SOURCE).field("ts_ms", Schema.INT64_SCHEMA).build();

  static Struct row(Long createdAt) {
    // last_updated_at is always 3000 and id is 7, both different from the created_at values, so
    // the created-at and last-updated-at extractors give different results.
    return new Struct(ROW).put("id", 7L).put("created_at", createdAt).put("last_updated_at", 3000L);
  }

  static Struct envelope(Struct after) {
    Struct source = new Struct(SOURCE).put("name", "dbserver").put("db", "shop")
        .put("table", "orders").put("ns", "shop.orders");
    // before is never set and stays null. ts_ms is 9000, distinct from every row value, so the
    // ingestion extractors can be told apart.
    return new Struct(ENVELOPE).put("after", after).put("source", source).put("ts_ms", 9000L);
  }

  static Long extract(TimestampExtractor extractor, Schema schema, Object value) {
    extractor.configure(new HashMap<>());
    // The record has no key, offset 1 and topic "t". Its schema may be null for schemaless values
    // such as the Filebeat map.
    return extractor.extract(new SinkRecord("t", 0, null, null, schema, value, 1));
  }

  static Map<String, Object> filebeatEvent(String message) {
    Map<String, Object> event = new HashMap<>();
    event.put("message", message);
    // The metadata topic reappears as source.topic in the converter's output.
    event.put("@metadata", Map.of("beat", "filebeat", "topic", "logins", "type", "doc",
        "version", "6.8.0"));
    event.put("beat", Map.of("hostname", "web-1", "name", "web-1", "version", "6.8.0"));
    event.put("offset", 120);
    event.put("source", "/var/log/login.log");
    return event;
  }

  /**
   * A prefix, then a bracketed time, level and logger, then a JSON body after the dash. The
   * expected extractor result equals the body's timestamp field, and a body without that field
   * yields 0.
   */
  static final String LOG_LINE =
      "x [2024-01-15 10:20:30] INFO  LoginService:42 - {\"timestamp\":1705314030000,\"user\":\"a\"}";

  @Test
  void extractorsReadTheirOwnField() {
    assertEquals(1000L, extract(new DbzPayloadCreatedAtTimestampExtractor(), ENVELOPE,
        envelope(row(1000L))));
    assertEquals(3000L, extract(new DbzPayloadLastUpdatedAtTimestampExtractor(), ENVELOPE,
        envelope(row(1000L))));
    assertEquals(9000L, extract(new DbzPayloadIngestionTimestampExtractor(), ENVELOPE,
        envelope(row(1000L))));
    // The mongo package's ingestion extractor reads the same envelope ts_ms.
    assertEquals(9000L, extract(new com.dortavik.tesseract.mongo.DbzPayloadIngestionTimestampExtractor(),
        ENVELOPE, envelope(row(1000L))));
    // The unwrap extractor takes the bare row with no envelope around it.
    assertEquals(1000L, extract(new DbzUnwrapPayloadCreatedAtTimestampExtractor(), ROW, row(1000L)));
    assertEquals(1705314030000L, extract(new FilebeatPayloadCreatedAtTimestampExtractor(), null,
        filebeatEvent(LOG_LINE)));
  }

  @Test
  void unreadableRecordsGiveEpochZeroOrTheEnvelopeTimestamp() {
    for (TimestampExtractor extractor : List.of(new DbzPayloadCreatedAtTimestampExtractor(),
        new DbzPayloadLastUpdatedAtTimestampExtractor(), new DbzPayloadIngestionTimestampExtractor(),
        new com.dortavik.tesseract.mongo.DbzPayloadIngestionTimestampExtractor(),
        new DbzUnwrapPayloadCreatedAtTimestampExtractor(),
        new FilebeatPayloadCreatedAtTimestampExtractor())) {
      // A null value with a null schema gives 0 from every extractor instead of throwing.
      assertEquals(0L, extract(extractor, null, null));
    }
    // a delete: no after image
    assertEquals(0L, extract(new DbzPayloadCreatedAtTimestampExtractor(), ENVELOPE, envelope(null)));
    assertEquals(0L, extract(new DbzPayloadLastUpdatedAtTimestampExtractor(), ENVELOPE,
        envelope(null)));
    // The ingestion extractor still reads ts_ms when the after image is missing, while the
    // row-based extractors fall back to 0.
    assertEquals(9000L, extract(new DbzPayloadIngestionTimestampExtractor(), ENVELOPE,
        envelope(null)));
    assertEquals(0L, extract(new DbzUnwrapPayloadCreatedAtTimestampExtractor(), ROW, row(null)));
    // A JSON body without a timestamp field gives 0.
    assertEquals(0L, extract(new FilebeatPayloadCreatedAtTimestampExtractor(), null,
        filebeatEvent("[2024-01-15 10:20:30] INFO  LoginService:42 - {\"user\":\"a\"}")));
  }

  @Test
  void converterWritesThePayloadJson() {
    Converter converter = new FilebeatPayloadJsonConverter();
    // schemas.enable false means the output has no schema wrapper, and false marks the converter
    // as a value converter, not a key converter.
    converter.configure(Map.of("schemas.enable", "false"), false);
    byte[] bytes = converter.fromConnectData("logins", new RecordHeaders(), null,
        filebeatEvent(LOG_LINE));
    JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    // The message's JSON body becomes after, its timestamp becomes ts_ms, and beat.hostname is
    // flattened into source.beat_hostname.
    assertEquals("a", payload.getJSONObject("after").getString("user"));
    assertEquals(1705314030000L, payload.getLong("ts_ms"));
    JSONObject source = payload.getJSONObject("source");
    assertEquals(120, source.getInt("offset"));
    assertEquals("logins", source.getString("topic"));
    assertEquals("web-1", source.getString("beat_hostname"));
    assertEquals("/var/log/login.log", source.getString("source"));

    // A message with no JSON body makes the converter throw DataException, unlike the extractor,
    // which returns 0 for an unusable line.
    assertThrows(DataException.class, () -> converter.fromConnectData("logins",
        new RecordHeaders(), null, filebeatEvent("[2024-01-15 10:20:30] INFO  Login:1 - denied")));
  }
}
