/*
 * Returns the top-level ts_ms of a change event as the record timestamp. For tracing, it logs the
 * source name, database and table, and the row id from the before and after images.
 */
package com.dortavik.tesseract.mysql;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.util.Map;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbzPayloadIngestionTimestampExtractor implements TimestampExtractor {

	private Logger log= LoggerFactory.getLogger("IngestionAtExtractor");

	
	public void configure(Map<String, Object> map) {

	}

	public Long extract(ConnectRecord<?> connectRecord) {

		// Grab incoming node, which is a Struct object
		Struct node= (Struct) connectRecord.value();

		if (node != null) {
			try {
				// Fetch row id, from [table].id column
			    Long beforeRowId = null;
			    Long afterRowId = null;
			    // Either image may be null; its id then stays null and is logged as null instead
			    // of throwing.
			    if(node.getStruct("before") != null)
                    beforeRowId = node.getStruct("before").getInt64("id");

                if(node.getStruct("after") != null)
                    afterRowId = node.getStruct("after").getInt64("id");

				log.info("Successful read: [ SourceInfo: " +  node.getStruct("source").getString("name") +  "." +
				node.getStruct("source").getString("db") + "." + node.getStruct("source").getString("table")
				+ " | Row id: before: " + beforeRowId + ", after: " + afterRowId + " ]");

				return node.getInt64("ts_ms");
			} catch (Exception e) {
				// The catch repeats the same source and ts_ms reads, so an exception caused by
				// those fields throws again here and leaves extract. Only a failed id read
				// recovers to ts_ms.
				log.error("Internal exception occurred: [ SourceInfo: " +  node.getStruct("source").getString("name") +  "." +
				node.getStruct("source").getString("db") + "." + node.getStruct("source").getString("table")
				+ " | Error: " + e + " ]");

				return node.getInt64("ts_ms");
			}
		}

		log.error("Incoming mysql payload is null, returning 0");
		return 0L;
	}
}
