/*
 * Uses the after row's last_updated_at as the record timestamp. It falls back to epoch 0 with an
 * error log when the payload, the after field in its schema, or the value cannot be read.
 */
package com.dortavik.tesseract.mysql;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.util.Map;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbzPayloadLastUpdatedAtTimestampExtractor implements TimestampExtractor {

  private Logger log = LoggerFactory.getLogger("createdAtExtractor");

  public void configure(Map<String, Object> map) {

  }

  public Long extract(ConnectRecord<?> connectRecord) {
    // Grab incoming node, which is a Struct object
    Struct node = (Struct) connectRecord.value();

    if (node != null) {
      // Only the schema is checked here, so a schema without after skips the try and goes straight
      // to the final return.
      Field afterField = node.schema().field("after");

      if (afterField != null) {
        // A null after value or a missing column also ends at epoch 0.
        try {
          return node.getStruct("after").getInt64("last_updated_at");
        } catch (RuntimeException e) {
          log.error("Timestamp field not found, returning epoch 0 as timestamp.");

          return 0L;
        }
      }
    }
    log.error("Timestamp field not found, returning epoch 0 as timestamp.");
    return 0L;
  }
}
