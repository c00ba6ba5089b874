/*
 * Declares every setting of the Kinesis source as a Field with its type, default, importance and
 * validation. The connector's validate and the task's start both check settings against
 * ALL_FIELDS. configDef turns the same fields into a Kafka ConfigDef split into Kinesis, Connector
 * and AWS groups. The connector, the task and the client helper read values back by these fields
 * or their names.
 */
package com.dortavik.tesseract.kinesis;

import com.amazonaws.services.kinesis.model.ShardIteratorType;
import com.dortavik.tesseract.core.config.Field;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigDef;

public class KinesisConnectorConfig {

  /**
   * Required; names the stream both for describing shards and for every shard iterator request.
   */
  public static final Field KINESIS_STREAM =
      Field.create("kinesis.stream")
          .withDisplayName("Kinesis Stream")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.MEDIUM)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("The Kinesis stream to read from.");

  /**
   * Must name a ShardIteratorType; the task upper-cases it first, so trim_horizon is accepted as
   * TRIM_HORIZON. It is used only for shards that have no stored offset or whose stored offset
   * Kinesis rejects.
   */
  public static final Field KINESIS_POSITION =
      Field.create("kinesis.position")
          .withDisplayName("Kinesis Position")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.SHORT)
          .withImportance(ConfigDef.Importance.HIGH)
          .withDefault(ShardIteratorType.TRIM_HORIZON.name())
          .withDescription("The position in the stream to reset to if no offsets are stored.");

  /**
   * Read as epoch milliseconds; the task attaches it to the fallback iterator request whenever it
   * is set, whatever the position.
   */
  public static final Field KINESIS_SHARD_TIMESTAMP =
      Field.create("kinesis.shard.timestamp")
          .withDisplayName("Kinesis Shard Timestamp")
          .withType(ConfigDef.Type.LONG)
          .withWidth(ConfigDef.Width.MEDIUM)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription(
              "Timestamp (the Unix epoch date with precision in milliseconds) after which to start reading records from. "
                  + "To be used only in combination with kinesis.position=AT_TIMESTAMP. ");

  /**
   * Passed to Regions.fromName when the client is built, so it must be an AWS region name such as
   * the default.
   */
  public static final Field KINESIS_REGION =
      Field.create("kinesis.region")
          .withDisplayName("Test ID")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.SHORT)
          .withImportance(ConfigDef.Importance.HIGH)
          .withDescription("The AWS Region of Kinesis Stream. Default: ap-southeast-1")
          .withDefault("ap-southeast-1");

  /**
   * Required field; the connector's validate also throws if it reads null here.
   */
  public static final Field KAFKA_TOPIC =
      Field.create("kafka.topic")
          .withDisplayName("Kafka Topic")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.MEDIUM)
          .withImportance(ConfigDef.Importance.HIGH)
          .withValidation(Field::isRequired)
          .withDescription("Kafka Topic to write to");

  /**
   * Sent as the limit of each GetRecords call, once per shard in every poll.
   */
  public static final Field KINESIS_RECORD_LIMIT =
      Field.create("kinesis.record.limit")
          .withDisplayName("Kinesis Record Limit")
          .withType(ConfigDef.Type.INT)
          .withImportance(ConfigDef.Importance.MEDIUM)
          .withDescription("The maximum number of records to read in per poll of a Kinesis shard.")
          .withDefault(500)
          .withValidation(Field::isPositiveInteger);

  /**
   * The default is 5 * 1000 = 5000 ms, slept once at the end of a poll that produced no records.
   */
  public static final Field KINESIS_EMPTY_RECORDS_BACKOFF_MS =
      Field.create("kinesis.empty.records.backoff.ms")
          .withDisplayName("Kinesis Empty Records Backoff ms")
          .withType(ConfigDef.Type.LONG)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription(
              "The number of milliseconds to backoff when the stream is empty. "
                  + "Default: 5s")
          .withDefault(TimeUnit.SECONDS.toMillis(5))
          .withValidation(Field::isPositiveInteger);

  /**
   * The default is 30 * 1000 = 30000 ms, slept each time a shard's GetRecords call is throttled.
   */
  public static final Field KINESIS_THROUGHPUT_EXCEEDED_BACKOFF_MS =
      Field.create("kinesis.throughput.exceeded.backoff.ms")
          .withDisplayName("Kinesis Throughput Exceeded Backoff ms")
          .withType(ConfigDef.Type.LONG)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription(
              "The number of milliseconds to backoff when a throughput exceeded exception is thrown. "
                  + "Default: 30s")
          .withDefault(TimeUnit.SECONDS.toMillis(30))
          .withValidation(Field::isPositiveInteger);

  /**
   * Static keys are used only when both this and the secret key are non-empty; they then take
   * precedence over the provider class.
   */
  public static final Field AWS_ACCESS_KEY_ID =
      Field.create("aws.access.key.id")
          .withDisplayName("AWS Access Key Id")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription("The AWS access key that will be used to connect to Kinesis with.");

  /**
   * Declared with the PASSWORD type, which Kafka's ConfigDef treats as a hidden value.
   */
  public static final Field AWS_SECRET_KEY_ID =
      Field.create("aws.secret.key.id")
          .withDisplayName("AWS Secret Key Id")
          .withType(ConfigDef.Type.PASSWORD)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription("The AWS secret key that will be used to connect to Kinesis with.");

  /**
   * Matched by simple name in the client helper. Only InstanceProfileCredentialsProvider and
   * DefaultAWSCredentialsProviderChain are accepted, and any other non-empty name makes client
   * creation fail.
   */
  public static final Field AWS_CREDENTIAL_PROVIDER_CLASS =
      Field.create("aws.credentials.provider.class")
          .withDisplayName("AWS Credentials Provider Class")
          .withType(ConfigDef.Type.STRING)
          .withWidth(ConfigDef.Width.LONG)
          .withImportance(ConfigDef.Importance.LOW)
          .withDescription(
              "Credentials provider or provider chain to use for authentication to AWS. "
                  + "Default: DefaultAWSCredentialsProviderChain")
          .withDefault("DefaultAWSCredentialsProviderChain");

  /**
   * Fields checked by validation; it lists the same eleven fields that configDef places in its
   * groups.
   */
  public static Field.Set ALL_FIELDS =
      Field.setOf(
          KINESIS_STREAM,
          KINESIS_POSITION,
          KINESIS_SHARD_TIMESTAMP,
          KINESIS_REGION,
          KAFKA_TOPIC,
          KINESIS_RECORD_LIMIT,
          KINESIS_EMPTY_RECORDS_BACKOFF_MS,
          KINESIS_THROUGHPUT_EXCEEDED_BACKOFF_MS,
          AWS_ACCESS_KEY_ID,
          AWS_SECRET_KEY_ID,
          AWS_CREDENTIAL_PROVIDER_CLASS);

  /**
   * Builds a fresh ConfigDef on each call and registers the fields in three named groups.
   */
  protected static ConfigDef configDef() {
    ConfigDef config = new ConfigDef();
    Field.group(
        config,
        "Kinesis",
        KINESIS_STREAM,
        KINESIS_POSITION,
        KINESIS_SHARD_TIMESTAMP,
        KINESIS_REGION);
    Field.group(
        config,
        "Connector",
        KAFKA_TOPIC,
        KINESIS_RECORD_LIMIT,
        KINESIS_EMPTY_RECORDS_BACKOFF_MS,
        KINESIS_THROUGHPUT_EXCEEDED_BACKOFF_MS);
    Field.group(
        config, "AWS", AWS_ACCESS_KEY_ID, AWS_SECRET_KEY_ID, AWS_CREDENTIAL_PROVIDER_CLASS);
    return config;
  }
}
