// Example that does the Confluent storage sink's part for the timestamp extractors, since that sink
// is not served here: not packaged with the plug-in.
package com.dortavik.tesseract.example;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Usage: TimestampExtractorExample EXTRACTOR_CLASS RECORDS_FILE [SCHEMAS_ENABLE]. Each line of the
 * file is one record value in JSON; with SCHEMAS_ENABLE true (the default) it is a
 * {"schema":...,"payload":...} envelope. Each line is turned into a SinkRecord by Kafka's
 * JsonConverter, as the sink's worker does, and the extractor's timestamp is printed.
 */
public class TimestampExtractorExample {

  public static void main(String[] args) throws Exception {
    TimestampExtractor extractor = (TimestampExtractor) Class.forName(args[0])
        .getDeclaredConstructor().newInstance();
    extractor.configure(Collections.emptyMap());
    JsonConverter converter = new JsonConverter();
    converter.configure(
        Collections.singletonMap("schemas.enable", args.length > 2 ? args[2] : "true"), false);
    List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
    for (int offset = 0; offset < lines.size(); offset++) {
      if (lines.get(offset).isBlank()) {
        continue;
      }
      SchemaAndValue value =
          converter.toConnectData("records", lines.get(offset).getBytes(StandardCharsets.UTF_8));
      SinkRecord record =
          new SinkRecord("records", 0, null, null, value.schema(), value.value(), offset);
      System.out.println(extractor.extract(record));
    }
  }
}
