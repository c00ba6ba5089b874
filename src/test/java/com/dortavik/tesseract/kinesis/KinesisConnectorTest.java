/*
 * Exercises the Kinesis source connector and its task against a local Kinesis emulator that the
 * startup hook launches as a node process. Setup creates a three-shard stream "orders" and writes
 * three records, two with JSON bodies and one with plain text. Both tests share that stream, and
 * the resume test relies on those records already being there. props derives configurations from
 * PROPS, errors runs the connector's validation, and pollAll drives a task until it has enough
 * records or runs out of attempts.
 */
package com.dortavik.tesseract.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.dortavik.tesseract.TaskContexts;
import com.dortavik.tesseract.core.config.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Kinesis stand-in (stubs/kinesis), which the pom's surefire settings point the
 * AWS SDK at.
 */
class KinesisConnectorTest {

  static Process kinesalite;
  static AmazonKinesis kinesis;
  /**
   * PROPS is immutable because it comes from Map.of, so props copies it into a HashMap before
   * changing anything.
   */
  static final Map<String, String> PROPS = Map.of("kinesis.stream", "orders",
      "kafka.topic", "kinesis-orders", "aws.access.key.id", "test", "aws.secret.key.id", "test",
      "kinesis.empty.records.backoff.ms", "1");

  @BeforeAll
  static void startStandIn() throws Exception {
    kinesalite = new ProcessBuilder("node", "stubs/kinesis/start.js").redirectErrorStream(true)
        .start();
    // Blocks until the process writes its first output line, and treats that line as the sign it
    // is listening. Without this wait the client calls below could race the startup. stderr is
    // merged in by redirectErrorStream, so an early error message would also end the wait.
    new BufferedReader(new InputStreamReader(kinesalite.getInputStream())).readLine();
    kinesis = KinesisConnectorUtils.getClient(Configuration.from(PROPS));
    kinesis.createStream("orders", 3);
    // createStream returns before the stream accepts writes, so the puts below must wait for
    // ACTIVE.
    awaitActive("orders");
    // The partition keys a, b and c come back as the record keys the task test asserts on.
    put("a", "{\"id\":1}");
    put("b", "plain text");
    put("c", "{\"id\":3}");
  }

  static void awaitActive(String stream) throws InterruptedException {
    // Calls describeStream every 100 ms with no upper bound, so a stream that never becomes ACTIVE
    // hangs the test.
    while (!"ACTIVE".equals(kinesis.describeStream(stream).getStreamDescription()
        .getStreamStatus())) {
      Thread.sleep(100);
    }
  }

  @AfterAll
  static void stopStandIn() {
    kinesalite.destroy();
  }

  static void put(String key, String data) {
    kinesis.putRecord("orders", ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)), key);
  }

  /**
   * changes are read as key/value pairs, so an odd count runs off the array. A null value removes
   * the key. For example, props("kinesis.stream", null) drops the stream name so validation flags
   * it.
   */
  static Map<String, String> props(String... changes) {
    Map<String, String> props = new HashMap<>(PROPS);
    for (int i = 0; i < changes.length; i += 2) {
      if (changes[i + 1] == null) {
        props.remove(changes[i]);
      } else {
        props.put(changes[i], changes[i + 1]);
      }
    }
    return props;
  }

  /**
   * Returns the names of the config values that carry at least one error message, in the order
   * validate returns them.
   */
  static List<String> errors(Map<String, String> props) {
    return new KinesisConnector().validate(props).configValues().stream()
        .filter(value -> !value.errorMessages().isEmpty()).map(ConfigValue::name)
        .collect(Collectors.toList());
  }

  static List<SourceRecord> pollAll(KinesisConnectorTask task, int expected) throws Exception {
    List<SourceRecord> records = new ArrayList<>();
    // Polls at most 20 times. A single poll can add several records, so the result may hold more
    // than expected.
    for (int i = 0; i < 20 && records.size() < expected; i++) {
      records.addAll(task.poll());
    }
    return records;
  }

  @Test
  void connectorValidatesAndSpreadsShardsOverTasks() throws Exception {
    assertEquals(List.of(), errors(props()));
    assertEquals(List.of("kinesis.stream"), errors(props("kinesis.stream", null)));
    assertEquals(List.of("kafka.topic"), errors(props("kafka.topic", "")));
    // An unknown region makes validation throw instead of reporting an error against the key.
    assertThrows(ConnectException.class, () -> errors(props("kinesis.region", "nowhere-1")));

    KinesisConnector connector = new KinesisConnector();
    connector.start(props());
    List<Map<String, String>> two = connector.taskConfigs(2);
    assertEquals(2, two.size());
    assertEquals("kinesis-orders", two.get(0).get("kafka.topic"));
    // The comma-separated shard lists of the two tasks add up to 3, so each of the three shards is
    // counted once.
    assertEquals(3, two.stream().mapToInt(c -> c.get("assigned.shard.ids").split(",").length).sum());
    // With 8 tasks requested only 3 configs come back, one per shard.
    assertEquals(3, connector.taskConfigs(8).size());

    // more shards than one describe page of 100 holds
    kinesis.createStream("wide", 101);
    awaitActive("wide");
    connector.start(props("kinesis.stream", "wide"));
    // 101 configs show that shard listing continues past the first describe page.
    assertEquals(101, connector.taskConfigs(101).size());
  }

  @Test
  void taskPollsRecordsAndResumesAfterStoredOffsets() throws Exception {
    KinesisConnector connector = new KinesisConnector();
    connector.start(props());
    Map<String, String> taskConfig = connector.taskConfigs(1).get(0);
    KinesisConnectorTask task = new KinesisConnectorTask();
    task.initialize(TaskContexts.withOffsets(Map.of()));
    task.start(taskConfig);
    List<SourceRecord> records = pollAll(task, 3);
    task.stop();
    assertEquals(3, records.size());
    Map<String, Object> values = records.stream().collect(
        Collectors.toMap(r -> (String) r.key(), SourceRecord::value));
    // JSON bodies arrive as maps and the plain-text body stays a string.
    assertEquals(Map.of("a", Map.of("id", 1), "b", "plain text", "c", Map.of("id", 3)), values);
    assertEquals("kinesis-orders", records.get(0).topic());

    Map<Object, Map<String, Object>> stored = new HashMap<>();
    // Later records overwrite earlier ones, so only the last offset polled per source partition is
    // kept, as a committed offset would be.
    records.forEach(r -> stored.put(r.sourcePartition(), (Map<String, Object>) r.sourceOffset()));
    put("d", "{\"id\":4}");
    KinesisConnectorTask resumed = new KinesisConnectorTask();
    resumed.initialize(TaskContexts.withOffsets(stored));
    resumed.start(taskConfig);
    // Asking for 2 while only "d" is expected keeps pollAll polling, up to 20 times, so any record
    // re-read before the stored offsets would show up.
    List<SourceRecord> later = pollAll(resumed, 2);
    resumed.stop();
    assertEquals(List.of("d"), later.stream().map(SourceRecord::key).collect(Collectors.toList()));

    // a shard closed by a split has no next iterator once it is read to its end
    kinesis.createStream("resharded", 1);
    awaitActive("resharded");
    kinesis.splitShard("resharded", "shardId-000000000000",
        "170141183460469231731687303715884105728");
    awaitActive("resharded");
    KinesisConnectorTask closed = new KinesisConnectorTask();
    closed.initialize(TaskContexts.withOffsets(Map.of()));
    closed.start(props("kinesis.stream", "resharded",
        "assigned.shard.ids", "shardId-000000000000"));
    // Three empty polls in a row show the task keeps returning nothing, without throwing, from a
    // shard whose reading has ended.
    for (int i = 0; i < 3; i++) {
      assertEquals(List.of(), closed.poll());
    }
    closed.stop();
  }
}
