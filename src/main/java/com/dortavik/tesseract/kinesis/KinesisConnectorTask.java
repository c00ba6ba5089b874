/*
 * Reads records from the Kinesis shards assigned to one task and turns them into Kafka Connect
 * source records. start splits the comma-joined shard ids from its settings and looks up each
 * shard's committed sequence number. It then opens a shard iterator for each shard, falling back
 * to the configured position when no offset is stored. Each poll calls GetRecords once per shard,
 * de-aggregates the result, and emits one record per user record with its sequence number as the
 * offset. It then saves the next iterator for the following poll, and it sleeps within poll on
 * throttling and on empty polls.
 */
package com.dortavik.tesseract.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.clientlibrary.types.UserRecord;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.InvalidArgumentException;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.ShardIteratorType;
import com.amazonaws.util.CollectionUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.tesseract.core.config.Configuration;
import com.dortavik.tesseract.core.util.VersionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisConnectorTask extends SourceTask {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private AmazonKinesis kinesisClient;

  /**
   * Source partitions of this task, one singleton map per shard from stream name to shard id; poll
   * builds the same shape, so stored offsets match on lookup.
   */
  private final List<Map<String, String>> partitions = new ArrayList<>();

  /**
   * Key of the single entry in each record's source offset; its value is the Kinesis sequence
   * number.
   */
  private final String offsetKey = "kinesisSequenceNumber";

  private String streamName;

  private String kafkaTopic;

  private Integer kinesisRecordLimit;

  private Long kinesisThroughputExceededBackoffMs;

  private Long kinesisEmptyRecordsBackoffMs;

  /**
   * Current iterator for each shard. It is replaced after every successful GetRecords and kept
   * when the shard is throttled. It is null once a closed shard has been read to its end.
   */
  private final Map<String, String> shardIdToShardIteratorMap = new HashMap<>();

  @Override
  public String version() {
    return VersionUtils.getVersion();
  }

  @Override
  public synchronized void start(Map<String, String> props) {
    if (context == null) {
      throw new ConnectException("Unexpected null context");
    }

    Configuration config = Configuration.from(props);

    // validateAndRecord passes each field error to log.error and returns false if any field
    // failed, so a bad setting stops start here.
    if (!config.validateAndRecord(KinesisConnectorConfig.ALL_FIELDS, log::error)) {
      throw new ConnectException(
          "Error configuring an instance of "
              + getClass().getSimpleName()
              + "; check the logs for details");
    }

    streamName = config.getString(KinesisConnectorConfig.KINESIS_STREAM.name());

    // The client must exist before the iterator lookups below, because they call Kinesis.
    kinesisClient = KinesisConnectorUtils.getClient(config);

    String assignedShardIds = config.getString(KinesisConnectorUtils.ASSIGNED_SHARD_IDS);
    // This is the unique identifier of a shard. We have used the streamName as the key and the
    // shardId as the value in the Collections.singletonMap() because streamName would be common
    // to all the shards in this task.
    Arrays.stream(assignedShardIds.split(KinesisConnectorUtils.VALUE_SEPARATOR))
        .forEach(shardId -> partitions.add(Collections.singletonMap(streamName, shardId)));

    // ShardIteratorType.fromValue throws IllegalArgumentException for a name that is not a known
    // type, and that exception leaves start.
    ShardIteratorType shardIteratorType =
        ShardIteratorType.fromValue(
            config.getString(KinesisConnectorConfig.KINESIS_POSITION).toUpperCase());

    Long kinesisShardTimestamp = config.getLong(KinesisConnectorConfig.KINESIS_SHARD_TIMESTAMP);

    // Get committed shard offsets from Kafka; each shard's starting iterator is derived from them.
    Map<Map<String, String>, Map<String, Object>> offsets =
        context.offsetStorageReader().offsets(partitions);

    // The id list is split again in the same order; each shard is looked up by the same singleton
    // map used for the offsets, and a shard with nothing stored gets null here.
    for (String shardId : assignedShardIds.split(KinesisConnectorUtils.VALUE_SEPARATOR)) {
      Map<String, Object> partitionOffset =
          offsets.get(Collections.singletonMap(streamName, shardId));
      shardIdToShardIteratorMap.put(
          shardId,
          getStartingIterator(shardId, partitionOffset, shardIteratorType, kinesisShardTimestamp));
    }
    // These settings are read only by poll, so they can be set after the iterators.
    kafkaTopic = config.getString(KinesisConnectorConfig.KAFKA_TOPIC.name());
    kinesisRecordLimit = config.getInteger(KinesisConnectorConfig.KINESIS_RECORD_LIMIT);
    kinesisThroughputExceededBackoffMs =
        config.getLong(KinesisConnectorConfig.KINESIS_THROUGHPUT_EXCEEDED_BACKOFF_MS);
    kinesisEmptyRecordsBackoffMs =
        config.getLong(KinesisConnectorConfig.KINESIS_EMPTY_RECORDS_BACKOFF_MS);
  }

  /**
   * Returns the first iterator for a shard: after the stored sequence number when one exists,
   * otherwise from the configured position and optional timestamp. Any Kinesis exception other
   * than InvalidArgumentException leaves this method and start.
   */
  private String getStartingIterator(
      String shardId,
      Map<String, Object> partitionOffset,
      ShardIteratorType shardIteratorType,
      Long kinesisShardTimestamp) {
    log.trace(
        "Getting a starting iterator for the shard ID {} of the stream {} and offset {}",
        shardId,
        streamName,
        partitionOffset);
    GetShardIteratorRequest shardIteratorRequest =
        new GetShardIteratorRequest().withShardId(shardId).withStreamName(streamName);

    // A non-empty offset map resumes after its stored sequence number, so the last record sent
    // before the restart is not read again.
    if (partitionOffset != null && !partitionOffset.isEmpty()) {
      String startingNumber = partitionOffset.get(offsetKey).toString();

      shardIteratorRequest.setShardIteratorType(ShardIteratorType.AFTER_SEQUENCE_NUMBER);
      shardIteratorRequest.setStartingSequenceNumber(startingNumber);
      log.info(
          "Fetching iterator after last processed sequence number of '{}' for shard id '{}'.",
          startingNumber,
          shardId);

      try {
        return kinesisClient.getShardIterator(shardIteratorRequest).getShardIterator();
      } catch (InvalidArgumentException ex) {
        log.error(
            "Failed to fetch iterator from last processed sequence number of '{}' for shard id '{}'. "
                + "Falling back to config",
            startingNumber,
            shardId,
            ex);
        // The sequence number is cleared so the fallback request carries only the configured type
        // and, if set, the timestamp.
        shardIteratorRequest.setStartingSequenceNumber(null);
      }
    }

    log.info("Setting shard iterator type to {} for {}", shardIteratorType, shardId);

    shardIteratorRequest.setShardIteratorType(shardIteratorType);

    if (kinesisShardTimestamp != null) {
      log.info("Starting from timestamp: {}", kinesisShardTimestamp);
      // For example, a setting of 1500 becomes a Date 1.5 seconds after the Unix epoch.
      shardIteratorRequest.setTimestamp(Date.from(Instant.ofEpochMilli(kinesisShardTimestamp)));
    }

    return kinesisClient.getShardIterator(shardIteratorRequest).getShardIterator();
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // Until start has built a client, poll returns null, which Kafka Connect takes as no records.
    if (kinesisClient == null) {
      return null;
    }

    List<SourceRecord> sourceRecords = new ArrayList<>();

    for (Map.Entry<String, String> entry : shardIdToShardIteratorMap.entrySet()) {
      final String shardId = entry.getKey();
      final String shardIterator = entry.getValue();
      // A null iterator marks a closed shard read to its end, so that shard is skipped on every
      // later poll.
      if (shardIterator == null) {
        continue;
      }

      try {
        GetRecordsRequest getRecordsRequest =
            new GetRecordsRequest().withShardIterator(shardIterator).withLimit(kinesisRecordLimit);

        log.info("getRecordsRequest: {}", getRecordsRequest);
        final GetRecordsResult getRecordsResult = kinesisClient.getRecords(getRecordsRequest);

        final Map<String, String> sourcePartition = Collections.singletonMap(streamName, shardId);

        List<Record> recordsList = getRecordsResult.getRecords();

        // De-aggregation expands aggregated Kinesis records into their user records, so the
        // de-aggregated size can exceed the original; each user record becomes one source record.
        List<UserRecord> userRecordList = UserRecord.deaggregate(recordsList);

        log.info(
            "Original records size: {}, de-aggregated size: {}",
            recordsList.size(),
            userRecordList.size());
        userRecordList.forEach(
            record -> {
              // The bytes are copied out of the record's buffer by its remaining length, and this
              // moves that buffer's position to its end.
              final byte[] data = new byte[record.getData().remaining()];
              record.getData().get(data);

              Object finalData;
              try {
                // Try to convert data into plain map
                finalData = new ObjectMapper().readValue(data, Map.class);
              } catch (IOException e) {
                finalData = new String(data, StandardCharsets.UTF_8);
              }
              // The key is the partition key under a string schema and the value has no schema.
              // The offset is the user record's sequence number, and the Kafka timestamp is the
              // approximate arrival time in milliseconds.
              sourceRecords.add(
                  new SourceRecord(
                      sourcePartition,
                      Collections.singletonMap(offsetKey, record.getSequenceNumber()),
                      kafkaTopic,
                      null,
                      Schema.STRING_SCHEMA,
                      record.getPartitionKey(),
                      null,
                      finalData,
                      record.getApproximateArrivalTimestamp().getTime()));
            });

        // Update iterator
        shardIdToShardIteratorMap.put(shardId, getRecordsResult.getNextShardIterator());
      } catch (ProvisionedThroughputExceededException e) {
        // A throttled shard keeps its old iterator, so the same records are requested again on the
        // next poll; the loop sleeps and then goes on to the next shard.
        log.warn("Throughput exceeded sleeping {} ms", kinesisThroughputExceededBackoffMs, e);
        Thread.sleep(kinesisThroughputExceededBackoffMs);
      }
    }

    // With the defaults, a poll in which two shards are throttled and nothing is read sleeps 30000
    // + 30000 + 5000 = 65000 ms before returning.
    if (CollectionUtils.isNullOrEmpty(sourceRecords)) {
      log.warn("No records. sleeping {} ms", kinesisEmptyRecordsBackoffMs);
      Thread.sleep(kinesisEmptyRecordsBackoffMs);
    }

    return sourceRecords;
  }

  @Override
  public synchronized void stop() {
    // Releases the client's resources; the partition list and the iterators are left as they are.
    if (kinesisClient != null) {
      kinesisClient.shutdown();
    }
  }
}
