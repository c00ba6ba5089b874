/*
 * Tests the LDAP source connector and task against an UnboundID in-memory directory running in
 * this JVM. Setup generates a throwaway RSA key pair with keytool and points the JVM-wide trust
 * store at it. The interceptor, switched on through failSearches, makes searches end with
 * UNAVAILABLE after their entries have been sent. startTask and polledDns wrap the task lifecycle,
 * and polledDns reduces polled records to sorted entry DNs for comparison.
 */
package com.dortavik.tesseract.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortavik.tesseract.TaskContexts;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.source.SourceRecord;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the LDAP stand-in in-process: UnboundID's in-memory server with StartTLS, loaded
 * with stubs/ldap/directory.ldif. The client trusts its certificate by settings only.
 */
class LdapConnectorTest {

  static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
  static InMemoryDirectoryServer server;
  static Map<String, String> props;
  /**
   * The interceptor runs on server threads while the test thread flips this flag, hence volatile.
   */
  static volatile boolean failSearches;

  @BeforeAll
  static void startStandIn(@TempDir Path dir) throws Exception {
    String keyStore = dir.resolve("server.p12").toString();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", keyStore, "-storepass", "changeit").inheritIO().start();
    // A non-zero exit means no keystore was written, and the listener setup below would fail on
    // it.
    assertEquals(0, keytool.waitFor());
    // These system properties apply to the whole JVM, so they must be set before the client builds
    // its SSL context. They stay set for later tests in the same JVM.
    System.setProperty("javax.net.ssl.trustStore", keyStore);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(),
        "PKCS12", "server"), new TrustAllTrustManager());
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), 0, ssl.createSSLSocketFactory()));
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSearchResult(InMemoryInterceptedSearchResult result) {
        // processSearchResult runs after the matching entries have gone out, so the client gets
        // entries and then a failed result.
        if (failSearches) {
          result.setResult(new LDAPResult(result.getMessageID(), ResultCode.UNAVAILABLE));
        }
      }
    });
    server = new InMemoryDirectoryServer(config);
    // The true argument clears any existing entries before the LDIF is loaded.
    server.importFromLDIF(true, "stubs/ldap/directory.ldif");
    server.startListening();
    // Tests that expect new changes sleep 1100 ms before polling.
    props = Map.of("ldap.url", "ldap://localhost:" + server.getListenPort(),
        "ldap.user.dn", ALICE, "ldap.password", "alice-secret",
        "ldap.base.dn", "dc=example,dc=com", "ldap.server.name", "directory",
        "ldap.poll.interval.ms", "1000");
  }

  @AfterAll
  static void stopStandIn() {
    server.shutDown(true);
  }

  /**
   * Returns a mutable copy, so callers can also remove keys without touching the shared props.
   */
  static Map<String, String> props(String key, String value) {
    Map<String, String> changed = new HashMap<>(props);
    changed.put(key, value);
    return changed;
  }

  static List<String> errors(Map<String, String> props) {
    return new LdapConnector().validate(props).configValues().stream()
        .filter(value -> !value.errorMessages().isEmpty()).map(ConfigValue::name)
        .collect(Collectors.toList());
  }

  /**
   * Stored offsets are keyed by source partition and reach the task through its context before
   * start.
   */
  static LdapConnectorTask startTask(Map<Object, Map<String, Object>> stored) {
    LdapConnectorTask task = new LdapConnectorTask();
    task.initialize(TaskContexts.withOffsets(stored));
    task.start(props);
    return task;
  }

  static List<String> polledDns(LdapConnectorTask task) throws InterruptedException {
    // entryDN values print in list form, so a DN comes out as "[dn]", which is why the assertions
    // wrap ALICE in brackets. Sorting makes the comparison independent of search order.
    return task.poll().stream().map(r -> ((Map<?, ?>) r.value()).get("entryDN").toString())
        .sorted().collect(Collectors.toList());
  }

  @Test
  void connectorValidatesOverStartTlsAndGivesOneTaskConfig() {
    assertEquals(List.of(), errors(props));
    // A wrong password is reported against ldap.url, not against the password key.
    assertEquals(List.of("ldap.url"), errors(props("ldap.password", "wrong")));
    Map<String, String> unreachable = props("ldap.url", "ldap://localhost:1");
    unreachable.remove("ldap.user.dn");
    // With the user DN missing, only that key is flagged, even though the URL points at a closed
    // port.
    assertEquals(List.of("ldap.user.dn"), errors(unreachable));

    LdapConnector connector = new LdapConnector();
    // Before start the connector holds no settings and returns no task configs.
    assertEquals(List.of(), connector.taskConfigs(2));
    connector.start(props);
    // After start it returns exactly one config, equal to the given props, even when two tasks are
    // requested.
    assertEquals(List.of(props), connector.taskConfigs(2));
  }

  @Test
  void taskPollsEntriesModifiedSinceTheOffset() throws Exception {
    // The filter reads the offset as UTC, so the task must keep it in UTC east of UTC too.
    DateTimeZone zone = DateTimeZone.getDefault();
    // The default time zone is restored in the finally block, so later code sees the JVM's own
    // zone again.
    DateTimeZone.setDefault(DateTimeZone.forOffsetHours(8));
    SourceRecord record;
    try {
      Thread.sleep(1100);
      LdapConnectorTask task = startTask(Map.of());
      List<SourceRecord> first = task.poll();
      // With no stored offset, the first poll returns all four entries of the directory.
      assertEquals(4, first.size());
      record = first.stream()
          .filter(r -> ((Map<?, ?>) r.value()).get("entryDN").toString().equals("[" + ALICE + "]"))
          .findFirst().orElseThrow();
      assertEquals("directory", record.topic());
      // The source partition holds only the server name, so one offset covers the whole directory.
      assertEquals(Map.of("ldap.server.name", "directory"), record.sourcePartition());
      assertEquals(List.of("alice@example.com"), ((Map<?, ?>) record.value()).get("mail"));
      // Nothing has changed since the offset the first poll advanced to, so the second poll is
      // empty.
      assertEquals(List.of(), task.poll());

      server.modify(ALICE, new Modification(ModificationType.REPLACE, "mail", "a@example.org"));
      Thread.sleep(1100);
      assertEquals(List.of("[" + ALICE + "]"), polledDns(task));

      // a search that fails after its entries: they are searched for again
      server.modify(ALICE, new Modification(ModificationType.REPLACE, "mail", "b@example.org"));
      Thread.sleep(1100);
      failSearches = true;
      // The failed search yields nothing. Because the next poll still returns the entry, the
      // offset did not move past the entries sent before the failure.
      assertEquals(List.of(), task.poll());
      failSearches = false;
      assertEquals(List.of("[" + ALICE + "]"), polledDns(task));
      task.stop();
    } finally {
      DateTimeZone.setDefault(zone);
    }

    // record is declared outside the try block so its partition can seed this stored offset.
    LdapConnectorTask future = startTask(Map.of(record.sourcePartition(),
        Map.of("checkedTimestamp", "29991231000000")));
    // Even with this stored checkedTimestamp, the first poll returns all four entries.
    assertEquals(4, future.poll().size());
    future.stop();
  }
}
