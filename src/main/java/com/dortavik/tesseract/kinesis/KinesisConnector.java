/*
 * Runs a Kafka Connect source connector over one Kinesis stream. start describes the stream once
 * and keeps its full shard list. taskConfigs splits those shards into groups and gives each task
 * the connector settings plus a comma-joined list of its shard ids. validate checks the settings
 * and then tries a live describe call. taskConfigs reads the shard list saved by start, so start
 * must run first on the same instance; each method that calls Kinesis builds its own client from
 * the settings and shuts it down before returning.
 */
package com.dortavik.tesseract.kinesis;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.DescribeStreamResult;
import com.amazonaws.services.kinesis.model.Shard;
import com.amazonaws.services.kinesis.model.StreamDescription;
import com.amazonaws.util.CollectionUtils;
import com.dortavik.tesseract.core.config.Configuration;
import com.dortavik.tesseract.core.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisConnector extends SourceConnector {

  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Settings from the last start call; every task config is a copy of this map with the shard ids
   * added.
   */
  private Map<String, String> connectorConfigs;
  /**
   * Full shard list of the stream as gathered in start, and read later by taskConfigs.
   */
  private DescribeStreamResult describeStreamResult;

  @Override
  public String version() {
    return VersionUtils.getVersion();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return KinesisConnectorTask.class;
  }

  @Override
  public void start(Map<String, String> connectorConfigs) {
    this.connectorConfigs = connectorConfigs;
    Configuration config = Configuration.from(connectorConfigs);
    String stream = config.getString(KinesisConnectorConfig.KINESIS_STREAM.name());

    AmazonKinesis kinesisClient = KinesisConnectorUtils.getClient(config);
    log.info("Describing stream");
    // Only the stream description is kept; the client is shut down right after these calls.
    try {
      describeStreamResult = kinesisClient.describeStream(stream);
      // A describe call returns one page of shards; the later pages are added to the first.
      StreamDescription page = describeStreamResult.getStreamDescription();
      while (Boolean.TRUE.equals(page.getHasMoreShards())) {
        List<Shard> shards = page.getShards();
        // The last shard id of the page just read is passed as the exclusive start shard id, so
        // the next page begins after it.
        page = kinesisClient.describeStream(stream, shards.get(shards.size() - 1).getShardId())
            .getStreamDescription();
        // Each page is merged into the list of the first result, so describeStreamResult ends up
        // holding every shard.
        describeStreamResult.getStreamDescription().getShards().addAll(page.getShards());
      }
      log.info("Stream: {}", describeStreamResult);
    } finally {
      kinesisClient.shutdown();
    }
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    final List<Shard> shardList = describeStreamResult.getStreamDescription().getShards();
    // Never asks for more groups than there are shards; for example 5 shards and maxTasks 2 give
    // two groups, the first with 3 shards and the second with 2.
    final List<List<Shard>> assignments =
        ConnectorUtils.groupPartitions(shardList, Math.min(maxTasks, shardList.size()));

    return assignments
        .stream()
        .filter(assignment -> !CollectionUtils.isNullOrEmpty(assignment))
        .map(
            assignment -> {
              // Copied so each task gets its own map; with shards a and b in one group, the added
              // value is "a,b", which the task splits on the same separator.
              Map<String, String> taskConfig = new HashMap<>(connectorConfigs);
              taskConfig.put(
                  KinesisConnectorUtils.ASSIGNED_SHARD_IDS,
                  assignment.stream()
                      .map(Shard::getShardId)
                      .collect(Collectors.joining(KinesisConnectorUtils.VALUE_SEPARATOR)));
              return taskConfig;
            })
        .collect(Collectors.toList());
  }

  @Override
  public void stop() {
    // Only the settings are dropped; the shard list kept from start stays until the next start.
    this.connectorConfigs = null;
  }

  @Override
  public ConfigDef config() {
    return KinesisConnectorConfig.configDef();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    Configuration config = Configuration.from(connectorConfigs);
    Map<String, ConfigValue> results = config.validate(KinesisConnectorConfig.ALL_FIELDS);
    ConfigValue streamValue = results.get(KinesisConnectorConfig.KINESIS_STREAM.name());
    ConfigValue regionValue = results.get(KinesisConnectorConfig.KINESIS_REGION.name());
    ConfigValue kafkaTopicValue = results.get(KinesisConnectorConfig.KAFKA_TOPIC.name());
    // The live checks below run only when the three core fields passed field validation; otherwise
    // the field errors are returned as they are.
    if (streamValue.errorMessages().isEmpty()
        && regionValue.errorMessages().isEmpty()
        && kafkaTopicValue.errorMessages().isEmpty()) {
      String kafkaTopic = config.getString(KinesisConnectorConfig.KAFKA_TOPIC.name());
      // A missing topic ends validation with an exception rather than being added to the returned
      // results.
      if (null == kafkaTopic)
        throw new ConnectException(
            String.format(
                "Please provide kafka topic in property %s",
                KinesisConnectorConfig.KAFKA_TOPIC.name()));
      String region = config.getString(KinesisConnectorConfig.KINESIS_REGION);
      try {
        // Regions.fromName throws IllegalArgumentException for an unknown region name, which is
        // rethrown here as a ConnectException.
        Regions awsRegion = Regions.fromName(region);
        log.debug("Validated region: {} as {}", region, awsRegion);
      } catch (IllegalArgumentException e) {
        throw new ConnectException(e.getMessage(), e);
      }
      String stream = config.getString(KinesisConnectorConfig.KINESIS_STREAM.name());
      AmazonKinesis kinesisClient = KinesisConnectorUtils.getClient(config);
      // This describe call checks that the stream is reachable with the given region and
      // credentials; any exception it throws leaves validate, after the client is shut down.
      try {
        log.info("Stream description: {}", kinesisClient.describeStream(stream));
      } finally {
        kinesisClient.shutdown();
      }
    }
    // Returns the result for every field in ALL_FIELDS, including any errors that field validation
    // found.
    return new Config(new ArrayList<>(results.values()));
  }
}
