/*
 * Gives the partitioner the after row's created_at as the record timestamp and returns epoch 0
 * when it cannot be read. Success and failure counts live in atomic counters that persist across
 * calls to extract.
 */
package com.dortavik.tesseract.mysql;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbzPayloadCreatedAtTimestampExtractor implements TimestampExtractor {

  private Logger log = LoggerFactory.getLogger("createdAtExtractor");

  private AtomicLong successCount = new AtomicLong(0);
  private AtomicLong failureCount = new AtomicLong(0);

  public void configure(Map<String, Object> map) {

  }

  public Long extract(ConnectRecord<?> connectRecord) {
    // Grab incoming node, which is a Struct object
    Struct node = (Struct) connectRecord.value();

    if (node != null) {
      // This checks only that the schema declares an after field; a null after value still reaches
      // the try, fails there and ends at 0.
      Field afterField = node.schema().field("after");

      if (afterField != null) {
        try {
          // The count rises before any read, so it counts attempts. The id is read before
          // created_at, so a row with no id column never returns its timestamp.
          successCount.incrementAndGet();
          log.info("Successful read count w.r.t id: [ " + successCount.get() + " | " + node
              .getStruct("after").getInt64("id") + " ]");

          return node.getStruct("after").getInt64("created_at");
        } catch (NumberFormatException nfe) {
          failureCount.incrementAndGet();
          log.error("Failed count w.r.t id: [ " + failureCount.get() + " | " + node
              .getStruct("after").getInt64("id") + " ]");
          log.error("Timestamp field not found, returning epoch 0 as timestamp.");

          return 0L;
        } catch (Exception e) {
          log.error("Internal exception occurred {}", e);
        }
      }
    }
    log.error("Timestamp field not found, returning epoch 0 as timestamp.");
    return 0L;
  }
}
