/*
 * Supplies a Kafka Connect storage partitioner with each record's time by converting the record
 * value to JSON through FilebeatPayloadUtils and reading the parsed message's timestamp field. A
 * null value or any exception during conversion ends in a logged error and a timestamp of 0
 * instead of a thrown error.
 */
package com.dortavik.tesseract.login;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.util.Map;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilebeatPayloadCreatedAtTimestampExtractor implements TimestampExtractor {

  private Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public void configure(Map<String, Object> map) {

  }

  @Override
  public Long extract(ConnectRecord<?> connectRecord) {
    if (connectRecord.value() != null) {
      log.info("{}", connectRecord.value());
      // Any exception is caught here and falls through to the 0 return, including a
      // ClassCastException when the value is not a Map and a JSONException when message.timestamp
      // is absent.
      try {
        JSONObject jsonObject = FilebeatPayloadUtils.getJsonFromObject(connectRecord.value());
        return FilebeatPayloadUtils.getTimestamp(jsonObject);
      } catch (Exception e) {
        log.error("Internal exception occurred: {}", e);
      }
    }
    log.error("Timestamp field not found, returning epoch 0 as timestamp.");
    return 0L;
  }
}
