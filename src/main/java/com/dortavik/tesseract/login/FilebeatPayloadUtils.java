/*
 * Turns a Filebeat record value, a Map, into a JSONObject, then reads its timestamp or reshapes it
 * into an after/source/ts_ms payload. getJsonFromObject has to run first. It is the step that
 * parses the message log line into a nested object and turns nested beat and @metadata maps into
 * nested objects. getTimestamp and convertToPayloadJson both depend on that structure.
 */
package com.dortavik.tesseract.login;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilebeatPayloadUtils {
  private static final String MESSAGE_FIELD_NAME = "message";
  private static final String MESSAGE_TIMESTAMP_FIELD_NAME = "timestamp";
  private static final String TS_MS_FIELD_NAME = "ts_ms";
  private static final String METADATA_FIELD_NAME = "@metadata";
  private static final String BEAT_FIELD_NAME = "beat";
  private static final String OFFSET_FIELD_NAME = "offset";
  private static final String SOURCE_FIELD_NAME = "source";
  private static final String METADATA_BEAT_FIELD_NAME = "beat";
  private static final String METADATA_TOPIC_FIELD_NAME = "topic";
  private static final String METADATA_TYPE_FIELD_NAME = "type";
  private static final String METADATA_VERSION_FIELD_NAME = "version";
  private static final String BEAT_HOSTNAME_FIELD_NAME = "hostname";
  private static final String BEAT_NAME_FIELD_NAME = "name";
  private static final String BEAT_VERSION_FIELD_NAME = "version";
  private static final String METADATA_BEAT_HOSTNAME_FIELD_NAME = "beat_hostname";
  private static final String METADATA_BEAT_NAME_FIELD_NAME = "beat_name";
  private static final String METADATA_BEAT_VERSION_FIELD_NAME = "beat_version";
  private static final String PAYLOAD_AFTER_FIELD_NAME = "after";
  private static final String PAYLOAD_SOURCE_FIELD_NAME = "source";

  /**
   * Throwing here blocks instantiation even through reflection; every member is static.
   */
  private FilebeatPayloadUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Casts the value to Map and copies entries by key. A null value under any key throws
   * NullPointerException, whether through the String cast, the recursive cast or toString.
   */
  public static JSONObject getJsonFromObject(Object value) throws JSONException {
    Map<?, ?> objectMap = (Map)value;
    JSONObject jsonObject = new JSONObject();

    for (Map.Entry<?, ?> entry : objectMap.entrySet()) {
      String key = entry.getKey().toString();
      switch (key) {
        case MESSAGE_FIELD_NAME:
          jsonObject.put(key, parseMessageJson((String)entry.getValue()));
          break;
        case BEAT_FIELD_NAME:
        case METADATA_FIELD_NAME:
          if (entry.getValue() instanceof String) {
            jsonObject.put(key, entry.getValue());
          } else {
            // A nested map becomes a nested JSONObject; a string stays a string, and
            // getMetadataJson later fails on a string because it calls getJSONObject.
            jsonObject.put(key, getJsonFromObject(entry.getValue()));
          }
          break;
        default:
          // Every other field is stored as text, so a numeric offset becomes a string that getInt
          // in getMetadataJson parses back.
          jsonObject.put(key, entry.getValue().toString());
      }
    }
    return jsonObject;
  }

  /**
   * Cuts the line at its first '[', then strips a prefix of the form "[digits-dashes
   * digits:colons] INFO  name:digits - ". For example, "x [12-3 4:5] INFO  Log_a:7 -
   * {"timestamp":5}" becomes {"timestamp":5}. With no '[', substring(-1) throws. If the prefix
   * differs, such as another level or a single space, the text still starts with '[' and the
   * JSONObject constructor throws.
   */
  private static JSONObject parseMessageJson(String value) throws JSONException {
    String valueJson = value.substring(value.indexOf('[')).
            replaceFirst("\\[[0-9-]* [0-9:]*\\] INFO[ ]{2}[a-zA-Z_]*:[0-9]* - ","");

    return new JSONObject(valueJson);
  }

  /**
   * Throws JSONException if message is not an object or timestamp is missing or not numeric.
   */
  public static Long getTimestamp(JSONObject messageJson) throws JSONException {
    return messageJson.
            getJSONObject(MESSAGE_FIELD_NAME).
            getLong(MESSAGE_TIMESTAMP_FIELD_NAME);
  }

  /**
   * Any missing field throws before anything is returned, so callers get the whole payload or
   * nothing. ts_ms repeats the value getTimestamp gives the extractor.
   */
  public static JSONObject convertToPayloadJson(JSONObject jsonObject)
          throws JSONException {
    JSONObject returnObject = new JSONObject();
    returnObject.put(PAYLOAD_AFTER_FIELD_NAME, jsonObject.getJSONObject(MESSAGE_FIELD_NAME));
    returnObject.put(PAYLOAD_SOURCE_FIELD_NAME, getMetadataJson(jsonObject));
    returnObject.put(TS_MS_FIELD_NAME, getTimestamp(jsonObject));

    return returnObject;
  }

  private static JSONObject getMetadataJson(JSONObject jsonObject) throws JSONException {
    JSONObject returnJson = new JSONObject();

    returnJson.put(OFFSET_FIELD_NAME, jsonObject.getInt(OFFSET_FIELD_NAME));
    returnJson.put(METADATA_BEAT_FIELD_NAME,
            jsonObject.getJSONObject(METADATA_FIELD_NAME).
                    getString(METADATA_BEAT_FIELD_NAME));
    returnJson.put(METADATA_TOPIC_FIELD_NAME,
            jsonObject.getJSONObject(METADATA_FIELD_NAME).
                    getString(METADATA_TOPIC_FIELD_NAME));
    returnJson.put(METADATA_TYPE_FIELD_NAME,
            jsonObject.getJSONObject(METADATA_FIELD_NAME).
                    getString(METADATA_TYPE_FIELD_NAME));
    returnJson.put(METADATA_VERSION_FIELD_NAME,
            jsonObject.getJSONObject(METADATA_FIELD_NAME).
                    getString(METADATA_VERSION_FIELD_NAME));
    returnJson.put(METADATA_BEAT_HOSTNAME_FIELD_NAME,
            jsonObject.getJSONObject(BEAT_FIELD_NAME).
                    getString(BEAT_HOSTNAME_FIELD_NAME));
    returnJson.put(METADATA_BEAT_NAME_FIELD_NAME,
            jsonObject.getJSONObject(BEAT_FIELD_NAME).
                    getString(BEAT_NAME_FIELD_NAME));
    returnJson.put(METADATA_BEAT_VERSION_FIELD_NAME,
            jsonObject.getJSONObject(BEAT_FIELD_NAME).
                    getString(BEAT_VERSION_FIELD_NAME));
    returnJson.put(PAYLOAD_SOURCE_FIELD_NAME, jsonObject.getString(
            SOURCE_FIELD_NAME));

    return returnJson;
  }
}
