/*
 * Reads created_at from a flattened row whose columns sit at the top level of the value struct,
 * and getTimestamp maps a null created_at to 0. Atomic counters track reads and
 * NumberFormatException failures across calls, and every failure path retries getTimestamp before
 * settling on epoch 0.
 */
package com.dortavik.tesseract.mysql;

import io.confluent.connect.storage.partitioner.TimestampExtractor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbzUnwrapPayloadCreatedAtTimestampExtractor implements TimestampExtractor {

    private Logger log = LoggerFactory.getLogger("unwrapCreatedAtExtractor");

    private AtomicLong successCount = new AtomicLong(0);
    private AtomicLong failureCount = new AtomicLong(0);

    public void configure(Map<String, Object> map) {

    }

    public Long extract(ConnectRecord<?> connectRecord) {
        // Grab incoming node, which is a Struct object
        Struct node = (Struct) connectRecord.value();

        if (node != null) {
            try {
                // The count rises before the id is read, so it counts attempts, including records
                // that later fail.
                successCount.incrementAndGet();
                log.info("Successful read [ topic: {} | count: {} | id: {} ]", connectRecord.topic(),
                    successCount.get(), node.getInt64("id"));

                return getTimestamp(node);
            } catch (NumberFormatException nfe) {
                failureCount.incrementAndGet();
                log.error("failure count: {}, {}", failureCount.get(), nfe.getMessage(), nfe);
                try {
                    return getTimestamp(node);
                } catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                    return 0L;
                }
            } catch (Exception ex) {
                // The retry lets a record whose id cannot be read still return its timestamp: one
                // with no id column but created_at 1000 returns 1000 instead of 0.
                log.error(ex.getMessage(), ex);
                try {
                    return getTimestamp(node);
                } catch (Exception exc) {
                    log.error(exc.getMessage(), exc);
                }
            }
        }

        // Only a null node and the generic catch path with a failed retry reach here; failureCount
        // grows only on the NumberFormatException path.
        log.error("returning epoch 0 as timestamp. [ topic: {} | count: {} ]", connectRecord.topic(), failureCount.get());
        return 0L;
    }

    private Long getTimestamp(Struct node) {
        Long time = node.getInt64("created_at");
        if (time == null) {
            log.info("created_at is null for the record");
            return 0L;
        }

        return time;
    }
}
