/*
 * Builds a SourceTaskContext for tests whose offset reader answers from a fixed map keyed by
 * partition, so a task's start can be handed stored offsets without a running worker. Both lookup
 * methods read the same map.
 */
package com.dortavik.tesseract;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * The context a worker hands a source task, reading offsets from the given stored ones.
 */
public final class TaskContexts {

  private TaskContexts() {}

  public static SourceTaskContext withOffsets(Map<?, Map<String, Object>> stored) {
    OffsetStorageReader reader = new OffsetStorageReader() {
      @Override
      public <T> Map<String, Object> offset(Map<String, T> partition) {
        // A partition that is not in the map gives null, which LdapConnectorTask.start treats as
        // having no stored offset.
        return stored.get(partition);
      }

      @Override
      public <T> Map<Map<String, T>, Map<String, Object>> offsets(
          Collection<Map<String, T>> partitions) {
        Map<Map<String, T>, Map<String, Object>> offsets = new HashMap<>();
        partitions.forEach(partition -> offsets.put(partition, stored.get(partition)));
        return offsets;
      }
    };
    return new SourceTaskContext() {
      @Override
      public Map<String, String> configs() {
        // Empty, since the LDAP task reads its settings from the props given to start, not from
        // the context.
        return Map.of();
      }

      @Override
      public OffsetStorageReader offsetStorageReader() {
        return reader;
      }
    };
  }
}
