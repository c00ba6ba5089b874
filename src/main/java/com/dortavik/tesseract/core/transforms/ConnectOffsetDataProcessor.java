/*
 * Replaces each record's value with a struct of fixed, optional fields copied from the old value,
 * and keeps topic, partition, key and timestamp as they were. configure builds the one value
 * schema that every apply call reuses, so it must run before the first record. apply reads a
 * connector name and a server name from the elements of the key, copies single value fields
 * through getField, and stores the whole old value again as a JSON string.
 */
package com.dortavik.tesseract.core.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.transforms.Transformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectOffsetDataProcessor<R extends ConnectRecord<R>>
        implements Transformation<R> {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Built in configure and shared by every struct and record that apply creates; it is null
     * until configure has run.
     */
    private Schema valueSchema;
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String FIELD_TS_SEC = "ts_sec";
    private final String FIELD_FILE = "file";
    private final String FIELD_POS = "pos";
    private final String FIELD_GTIDS = "gtids";
    private final String FIELD_ROW = "row";
    private final String FIELD_SERVER_ID = "server_id";
    private final String FIELD_EVENT = "event";
    private final String FIELD_CONNECTOR_NAME = "connector_name";
    private final String FIELD_SERVER_NAME = "server_name";
    private final String FIELD_ORIGINAL_JSON = "original_json";

    @Override
    public void configure(Map<String, ?> configs) {
        // Only connector_name and original_json are required fields. apply always fills them, with
        // "" or "{}" as fallbacks, so Struct validation passes even when every optional field is
        // null.
        valueSchema = SchemaBuilder.type(Schema.Type.STRUCT)
                .field(FIELD_TS_SEC, Schema.OPTIONAL_INT64_SCHEMA)
                .field(FIELD_FILE, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_POS, Schema.OPTIONAL_INT64_SCHEMA)
                .field(FIELD_GTIDS, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_ROW, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_SERVER_ID, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_EVENT, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_CONNECTOR_NAME, Schema.STRING_SCHEMA)
                .field(FIELD_SERVER_NAME, Schema.OPTIONAL_STRING_SCHEMA)
                .field(FIELD_ORIGINAL_JSON, Schema.STRING_SCHEMA)
                .build();
    }

    @Override
    public ConfigDef config() {
        // No options are declared, and configure ignores the map it receives.
        return new ConfigDef();
    }

    @Override
    public R apply(R record) {
        // These start as empty strings, not null, because connector_name is a required schema
        // field and must always get a value.
        String connectorName = "";
        String serverName = "";
        JsonNode keyJson = objectMapper.convertValue(record.key(), JsonNode.class);
        // Walks the key's elements in order. For an array key ["c1", {"server": "s1"}] this gives
        // connectorName "c1" and serverName "s1". A later text or container element overwrites the
        // value set by an earlier one.
        Iterator<JsonNode> elementsIter = keyJson.elements();
        while (elementsIter.hasNext()) {
            JsonNode jsonNode = elementsIter.next();
            if (jsonNode.isTextual()) {
                connectorName = jsonNode.asText();
            } else if (jsonNode.isContainerNode()) {
                // A container element with no "server" entry sets serverName back to "".
                serverName = getField(jsonNode, "server", JsonNode::asText, "");
            }
        }
        JsonNode valueJson = objectMapper.convertValue(record.value(), JsonNode.class);
        Struct value = new Struct(valueSchema);
        // A field missing from the value stays null. A present field is coerced by the getter, so
        // ts_sec and pos are stored as longs through Jackson's asLong whatever JSON type they had.
        value.put(FIELD_TS_SEC, getField(valueJson, FIELD_TS_SEC, JsonNode::asLong, null));
        value.put(FIELD_FILE, getField(valueJson, FIELD_FILE, JsonNode::asText, null));
        value.put(FIELD_POS, getField(valueJson, FIELD_POS, JsonNode::asLong, null));
        value.put(FIELD_GTIDS, getField(valueJson, FIELD_GTIDS, JsonNode::asText, null));
        value.put(FIELD_ROW, getField(valueJson, FIELD_ROW, JsonNode::asText, null));
        value.put(FIELD_SERVER_ID, getField(valueJson, FIELD_SERVER_ID, JsonNode::asText, null));
        value.put(FIELD_EVENT, getField(valueJson, FIELD_EVENT, JsonNode::asText, null));
        value.put(FIELD_CONNECTOR_NAME, connectorName);
        value.put(FIELD_SERVER_NAME, serverName);
        try {
            // The old value is kept whole as a JSON string. If it can't be serialized, "{}" is
            // stored instead so that the required field is still set.
            value.put(FIELD_ORIGINAL_JSON, objectMapper.writeValueAsString(record.value()));
        } catch (JsonProcessingException e) {
            value.put(FIELD_ORIGINAL_JSON, "{}");
        }

        // Only the value and the value schema change; the key schema and key are passed through
        // unchanged.
        R newRecord = record.newRecord(
                record.topic(),
                record.kafkaPartition(),
                record.keySchema(),
                record.key(),
                valueSchema,
                value,
                record.timestamp()
        );
        logger.debug("new record: {}", newRecord);
        return newRecord;
    }

    /**
     * Returns defaultValue only when the field is absent. A present field, even a JSON null, is
     * passed to the getter.
     */
    private <T> T getField(JsonNode jsonNode, String fieldName, Function<JsonNode, T> getter, T defaultValue) {
        if (jsonNode.has(fieldName)) {
            return getter.apply(jsonNode.get(fieldName));
        }
        return defaultValue;
    }

    @Override
    public void close() {
        logger.info("Nothing to close");
    }

}
