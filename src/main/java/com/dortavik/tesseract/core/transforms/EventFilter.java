/*
 * Drops records whose chosen value field, compared as a string, is one of a configured list of
 * values, and passes every other record through unchanged. configure checks the two options and
 * sets up Kafka's ExtractField on the value with the same field name. apply then uses that
 * delegate only to read the field and returns either the original record or null.
 */
package com.dortavik.tesseract.core.transforms;

import com.dortavik.tesseract.core.config.Configuration;
import com.dortavik.tesseract.core.config.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.transforms.ExtractField;
import org.apache.kafka.connect.transforms.Transformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class EventFilter<R extends ConnectRecord<R>> implements Transformation<R> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String field;
    private List<String> values;
    /**
     * Its output record is never emitted: apply only reads the extracted value from it and returns
     * the original record.
     */
    private final ExtractField<R> delegate = new ExtractField.Value<>();
    private static final Field FIELD_CONFIG = Field.create("field")
            .withDisplayName("Field")
            .withType(ConfigDef.Type.STRING)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription("Field name to check for filter");

    private static final Field VALUES_CONFIG = Field.create("values")
            .withDisplayName("Values")
            .withType(ConfigDef.Type.LIST)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription("Comma separated list of values to filter");

    @Override
    public void configure(Map<String, ?> configs) {
        final Configuration config = Configuration.from(configs);
        final Field.Set configFields = Field.setOf(
                FIELD_CONFIG,
                VALUES_CONFIG
        );
        if (!config.validateAndRecord(configFields, logger::error)) {
            throw new ConnectException("Unable to validate config.");
        }
        field = config.getString(FIELD_CONFIG, "op");
        values = config.getStrings(VALUES_CONFIG, ",");
        logger.info("field: {}, values: {}", field, values);

        // The delegate takes its own plain config map, so the chosen field name is copied into it
        // under the key "field".
        Map<String, String> delegateConfig = new HashMap<>();
        delegateConfig.put("field", field);
        delegate.configure(delegateConfig);
    }

    @Override
    public ConfigDef config() {
        final ConfigDef config = new ConfigDef();
        Field.group(
                config,
                null,
                FIELD_CONFIG,
                VALUES_CONFIG
        );
        return config;
    }

    @Override
    public R apply(R record) {
        try {
            R newRecord = delegate.apply(record);
            // Values are compared through toString, so an extracted number 3 matches a listed "3".
            // A non-map or non-struct value, a missing field or a null field all throw here and
            // end up in the catch block.
            if (!values.contains(newRecord.value().toString())) {
                return record;
            }
            logger.debug(
                    "Filtered record with filed {} value in {}. Record: {}",
                    field,
                    values,
                    record.value()
            );
            // Returning null from a transformation makes Connect drop the record. This is the only
            // path that filters.
            return null;
        } catch (Exception e) {
            logger.warn(
                    "Exception {} in extracting field {} from record {}. Passing it unchanged",
                    e.getMessage(),
                    field,
                    record
            );
            return record;
        }

    }

    @Override
    public void close() {
        logger.info("Nothing to close");
    }
}
