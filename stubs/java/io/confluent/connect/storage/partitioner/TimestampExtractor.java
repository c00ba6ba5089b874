// Stand-in for the Confluent storage sink's TimestampExtractor, which no registry reached here
// serves. Compiled for the build and tests only; the sink that loads the extractors brings the real
// interface.
package io.confluent.connect.storage.partitioner;

import java.util.Map;

import org.apache.kafka.connect.connector.ConnectRecord;

/**
 * Gives the timestamp a time-based partitioner files a record under.
 */
public interface TimestampExtractor {

  void configure(Map<String, Object> config);

  Long extract(ConnectRecord<?> record);
}
