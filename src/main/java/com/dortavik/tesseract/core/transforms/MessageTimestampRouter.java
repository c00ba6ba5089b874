/*
 * Sends each record to a topic built from its old topic and a timestamp read from its value,
 * keeping partition, key, value and timestamp unchanged. configure reads four options into fields
 * that every later apply call uses. apply picks the map path or the struct path by whether the
 * value has a schema. Both paths try the configured keys in order and pass the first timestamp
 * string they find to newRecord. newRecord parses that string with the message pattern, formats it
 * with the topic pattern, and puts both parts into the topic template.
 */
package com.dortavik.tesseract.core.transforms;

import com.dortavik.tesseract.core.config.Configuration;
import com.dortavik.tesseract.core.config.Field;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.transforms.Transformation;
import org.apache.kafka.connect.transforms.util.Requirements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class MessageTimestampRouter<R extends ConnectRecord<R>> implements Transformation<R> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Placeholders are replaced as literal text, not as regular expressions, and every occurrence
     * in the template is replaced.
     */
    private static final String topicKey = "${topic}";
    private static final String timestampKey = "${timestamp}";
    private String topicFormat;
    private String msgTimestampFormat;
    private String topicTimestampFormat;
    private List<String> msgTimestampKeys;

    private static final String PURPOSE = "Change topic based on timestamp from message";
    /**
     * With the declared default template "${topic}-${timestamp}" and the default topic pattern
     * "yyyy.MM.dd", a record on topic "orders" goes to "orders-" followed by its date as
     * year.month.day.
     */
    private static final Field TOPIC_FORMAT = Field.create("topic.format")
            .withDisplayName("Topic Format")
            .withDefault(topicKey + "-" + timestampKey)
            .withType(ConfigDef.Type.STRING)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription(
                    "Format string which can contain " + topicKey + " and " + timestampKey
                            + " as placeholders for the topic and timestamp, respectively.");

    private static final Field MSG_TIMESTAMP_FORMAT = Field.create("message.timestamp.format")
            .withDisplayName("Message Timestamp Format")
            .withType(ConfigDef.Type.STRING)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription(
                    "Format string for the message’s timestamp that is compatible with "
                            + "java.time.format.DateTimeFormatter.");
    private static final Field TOPIC_TIMESTAMP_FORMAT = Field.create("topic.timestamp.format")
            .withDisplayName("Topic Format")
            .withDefault("yyyy.MM.dd")
            .withType(ConfigDef.Type.STRING)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription(
                    "Format string for the topic’s timestamp that is compatible with "
                            + "java.time.format.DateTimeFormatter.");
    /**
     * The keys are tried in listed order, and the first key present in the value supplies the
     * timestamp.
     */
    private static final Field MSG_TIMESTAMP_KEYS = Field.create("message.timestamp.keys")
            .withDisplayName("Topic Format")
            .withType(ConfigDef.Type.LIST)
            .withWidth(ConfigDef.Width.LONG)
            .withImportance(ConfigDef.Importance.HIGH)
            .withDescription(
                    "Comma-separated list of key names to look up the timestamp value in the message, "
                            + "in the order the names are listed. The timestamp is taken from the first found value.");

    @Override
    public void configure(Map<String, ?> configs) {
        final Configuration config = Configuration.from(configs);
        final Field.Set configFields = Field.setOf(
                TOPIC_FORMAT,
                MSG_TIMESTAMP_FORMAT,
                TOPIC_TIMESTAMP_FORMAT,
                MSG_TIMESTAMP_KEYS
        );
        if (!config.validateAndRecord(configFields, logger::error)) {
            throw new ConnectException("Unable to validate config.");
        }
        topicFormat = config.getString(TOPIC_FORMAT, ",");
        msgTimestampFormat = config.getString(MSG_TIMESTAMP_FORMAT, ",");
        topicTimestampFormat = config.getString(TOPIC_TIMESTAMP_FORMAT, ",");
        msgTimestampKeys = config.getStrings(MSG_TIMESTAMP_KEYS, ",");
        logger.info(
                "topicFormat: {}, msgTimestampFormat: {}, topicTimestampFormat: {}, msgTimestampKeys: {}",
                topicFormat,
                msgTimestampFormat,
                topicTimestampFormat,
                msgTimestampKeys
        );
    }

    @Override
    public ConfigDef config() {
        final ConfigDef config = new ConfigDef();
        Field.group(config, null, TOPIC_FORMAT, MSG_TIMESTAMP_FORMAT, TOPIC_TIMESTAMP_FORMAT, MSG_TIMESTAMP_KEYS);
        return config;
    }

    @Override
    public R apply(R record) {
        // A null value schema means a schemaless value, which must be a Map. Otherwise the value
        // must be a Struct, and Requirements throws a DataException for anything else.
        if (record.valueSchema() == null) {
            return applySchemaLess(record);
        } else {
            return applyWithSchema(record);
        }
    }

    private R applySchemaLess(R record) {
        final Map<String, Object> value = Requirements.requireMap(record.value(), PURPOSE);

        String timestamp = null;
        for (String msgTimestampKey : msgTimestampKeys) {
            if (value.containsKey(msgTimestampKey)) {
                // A key that is present but maps to null throws a NullPointerException here. Any
                // other object type is turned into the timestamp through its toString.
                timestamp = value.get(msgTimestampKey).toString();
                break;
            }
        }
        return newRecord(record, timestamp);
    }

    private R applyWithSchema(R record) {
        final Struct value = Requirements.requireStruct(record.value(), PURPOSE);

        // Field names come from the value's own schema, so a key counts as found only if the
        // struct declares it, whether or not the field is set.
        List<String> fieldNames = value.schema()
                .fields()
                .stream()
                .map(org.apache.kafka.connect.data.Field::name)
                .collect(Collectors.toList());

        String timestamp = null;
        for (String msgTimestampKey : msgTimestampKeys) {
            if (fieldNames.contains(msgTimestampKey)) {
                // getString needs a string-typed field. A declared but null field gives a null
                // timestamp, and newRecord then rejects it as if no key were found.
                timestamp = value.getString(msgTimestampKey);
                break;
            }
        }
        return newRecord(record, timestamp);
    }

    private R newRecord(R record, String timestamp) {
        // No matching key is a hard DataException rather than a pass-through, so one record with
        // no usable timestamp fails the transformation.
        if (timestamp == null) {
            throw new DataException("Could not find any of the timestamp fields in record");
        }
        // Both formatters are built again for every record from the configured patterns. A string
        // that doesn't match the message pattern makes parse throw a DateTimeParseException.
        DateTimeFormatter msgTimestampFormatter = DateTimeFormatter.ofPattern(msgTimestampFormat);
        final TemporalAccessor msgTimestampParsed = msgTimestampFormatter.parse(timestamp);

        DateTimeFormatter topicTimestampFormatter = DateTimeFormatter.ofPattern(topicTimestampFormat);
        // Only fields the message pattern parsed are available. A topic pattern that needs one it
        // lacks, such as a year when the message pattern has only time fields, throws here.
        String timestampPart = topicTimestampFormatter.format(msgTimestampParsed);

        // A template without one of the placeholders simply leaves that part out. A template
        // without either placeholder sends every record to the same fixed topic.
        String newTopic = topicFormat.replace(topicKey, record.topic())
                .replace(timestampKey, timestampPart);

        // Only the topic changes; the value and its schema are the same objects that came in.
        return record.newRecord(
                newTopic,
                record.kafkaPartition(),
                record.keySchema(),
                record.key(),
                record.valueSchema(),
                record.value(),
                record.timestamp()
        );
    }

    @Override
    public void close() {
        logger.info("Nothing to close");
    }

}
