/*
 * Supplies the partitioner's record timestamp from the top-level ts_ms of a change-event value
 * struct, and logs the source name and namespace on each successful read.
 */
package com.dortavik.tesseract.mongo;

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
				log.info("Successful read: [ SourceInfo: " +  node.getStruct("source").getString("name") +  "." +
				node.getStruct("source").getString("ns") + " ]");

				return node.getInt64("ts_ms");
			} catch (Exception e) {
				// Any exception from the reads above, such as a null source struct, is logged here
				// and then falls through to the null-node log and the return of 0.
				log.error("Internal exception occurred: {}", e);
			}
		}

		log.error("Incoming node is null, returning 0");
		return 0L;
	}
}
