package com.dortavik.tesseract.ldap;

import com.dortavik.tesseract.core.config.Configuration;
import com.dortavik.tesseract.core.util.VersionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP source task that reads the entries of an LDAP directory below a base DN.
 * When the connector task is started a connection is established using {@code LDAP_URL}, {@code USER_DN}
 * and {@code PASSWORD}. If the connection is successful the stored offset is looked up and discarded
 * when it cannot be parsed or lies in the future.
 *
 * <p>Polls are throttled by the {@code POLL_INTERVAL_MS} property. Without an offset all records are
 * retrieved; afterwards the current UTC time is stored as the offset and only records that match the search
 * condition {@code (modifyTimestamp>=<offset>Z)} are returned. If there are no changes the polling still
 * occurs but no records are returned.</p>
 *
 * <p>When returning records each record is converted so that all attributes are represented in the map.</p>
 *
 * <p>If the connection fails a {@link ConnectException} is thrown with the cause being set
 * to the error.</p>
 */
public class LdapConnectorTask extends SourceTask {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private LdapContext ldapContext;
  private String ldapBaseDn;
  private String serverName;
  private Configuration config;
  private Map<String, String> partition;

  /**
   * The offset key under which the last checked timestamp is stored.
   */
  private final String offsetKey = "checkedTimestamp";
  private final String offsetFormat = "yyyyMMddHHmmss";
  private Map<String, ?> offsets = null;
  private final SearchControls controls = new SearchControls();
  private StartTlsResponse tls;

  public LdapConnectorTask() {}

  @Override
  public String version() {
    return VersionUtils.getVersion();
  }

  @Override
  public synchronized void start(Map<String, String> props) {
    // The framework supplies the context before start, and offsets are read through it.
    if (context == null) {
      throw new ConnectException("Unexpected null context");
    }

    config = Configuration.from(props);
    if (!config.validateAndRecord(LdapConnectorConfig.ALL_FIELDS, log::error)) {
      throw new ConnectException(
          "Error configuring an instance of "
              + getClass().getSimpleName()
              + "; check the logs for details");
    }

    String ldapUrl = config.getString(LdapConnectorConfig.LDAP_URL.name());
    String userDn = config.getString(LdapConnectorConfig.USER_DN.name());
    String password = config.getString(LdapConnectorConfig.PASSWORD.name());
    serverName = config.getString(LdapConnectorConfig.SERVER_NAME.name());
    ldapBaseDn = config.getString(LdapConnectorConfig.LDAP_BASE_DN.name());

    try {
      Hashtable<String, Object> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, ldapUrl);
      log.info("Attempting connection");
      ldapContext = new InitialLdapContext(env, null);
      // StartTLS is negotiated before the credentials are added to the environment, so they are
      // supplied after the channel is encrypted.
      tls = (StartTlsResponse) ldapContext.extendedOperation(new StartTlsRequest());
      tls.negotiate();
      ldapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "Simple");
      ldapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, userDn);
      ldapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
      log.info("Connection successful");

      // Offsets are stored per server name, so tasks with different SERVER_NAME values keep
      // separate offsets.
      partition = Collections.singletonMap(LdapConnectorConfig.SERVER_NAME.name(), serverName);
      DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(offsetFormat).withZoneUTC();

      // Look for the stored offsets so that we can ignore the check-all first poll
      offsets = context.offsetStorageReader().offset(partition);
      if (offsets != null && offsets.containsKey(offsetKey)) {
        log.info("Found existing offsets: {}", offsets);
        try {
          // An offset later than now, or one that does not parse with offsetFormat, is discarded,
          // so polling restarts from the epoch default.
          // A future offset would make the throttle in poll() return nothing until that time, so
          // it is dropped.
          if (dateTimeFormatter.parseDateTime(offsets.get(offsetKey).toString()).isAfter(DateTime.now())) {
            log.info("Resetting invalid offsets: {}", offsets);
            offsets = null;
          }
        } catch (Exception e) {
          log.info("Resetting invalid offsets: {}", offsets);
          offsets = null;
        }
      } else {
        log.info("No existing offset found");
      }

      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // "*" requests all user attributes and "+" requests operational ones, which include the
      // modifyTimestamp that the poll filter relies on.
      controls.setReturningAttributes(new String[]{"*", "+"});
    } catch (NamingException | IOException e) {
      log.info("Failed connecting for {} with user '{}'", ldapUrl, userDn);
      throw new ConnectException(e);
    }
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    if (ldapContext == null) {
      // A null return tells Connect there is no data. This happens when start did not create a
      // context.
      return null;
    }
    List<SourceRecord> sourceRecords = new ArrayList<>();
    Map<String, ?> lastOffsets = offsets;
    try {
      // With no stored offset, the first search returns every entry modified since this epoch
      // value.
      String offset = "19700101000000";
      if (offsets != null && offsets.containsKey(offsetKey)) {
        offset = offsets.get(offsetKey).toString();
      }

      DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(offsetFormat).withZoneUTC();
      DateTime now = DateTime.now();
      // Throttle: the offset holds the time the previous poll began, so polls within
      // POLL_INTERVAL_MS of it return nothing. Example: offset 20240101120000 with an interval of
      // 60000 returns empty until 12:01:00, both in UTC. The format keeps whole seconds only.
      if (dateTimeFormatter
          .parseDateTime(offset)
          .isAfter(now.minusMillis(config.getInteger(LdapConnectorConfig.POLL_INTERVAL_MS)))) {
        return Collections.emptyList();
      }

      // The offset moves to now before the search runs, and back if the search fails. Every
      // record from this poll carries the new value, so after a restart polling resumes from this
      // poll's start time, not from the old offset.
      // The new offset is taken before the search runs, and the filter uses >=, so entries
      // modified during this search match again on the next poll.
      offsets = Collections.singletonMap(offsetKey, dateTimeFormatter.print(DateTime.now()));
      log.info("Polling for changes with offset: {}", offset);
      NamingEnumeration<SearchResult> searchResults =
          ldapContext.search(
              ldapBaseDn, "(modifyTimestamp>=" + offset + "Z)", controls);

      // Items are numbered from 1, so count - 1 below is the total.
      int count = 1;
      while (searchResults.hasMore()) {
        SearchResult searchResult = searchResults.next();
        log.info("Processing item number {}", count++);
        // Every record carries the same offset map, so committing any one of them stores this
        // poll's start time. Records go to the topic named by serverName, with no key schema.
        sourceRecords.add(
            new SourceRecord(
                partition, offsets, serverName, null, convertToMap(searchResult)));
      }
      log.info("Processing complete for {} items", count - 1);

    } catch (NamingException e) {
      log.error(e.getExplanation(), e);
      // The entries read before the error are dropped, and the next poll searches the same window.
      offsets = lastOffsets;
      sourceRecords.clear();
    }
    return sourceRecords;
  }

  /**
   * Converts a {@link SearchResult} to a {@link Map} that's suitable for creating a {@link SourceRecord}.
   *
   * @param searchResult the result to convert
   * @return the converted map of properties to values
   * @throws NamingException if the attributes of the result cannot be read
   */
  private Map<String, Object> convertToMap(SearchResult searchResult) throws NamingException {
    Map<String, Object> map = new HashMap<>();
    Attributes attributes = searchResult.getAttributes();
    NamingEnumeration<String> ids = attributes.getIDs();
    while (ids.hasMore()) {
      String id = ids.next();
      // Each attribute maps to a list of all its values, even when it has only one.
      NamingEnumeration all = attributes.get(id).getAll();
      List<Object> values = new ArrayList<>();
      while (all.hasMore()) {
        values.add(all.next());
      }
      map.put(id, values);
    }
    // This is the conversion time, not the change time. It replaces any attribute named ts_ms.
    map.put("ts_ms", DateTimeUtils.currentTimeMillis());
    return map;
  }

  @Override
  public synchronized void stop() {
    if (context == null && tls == null) {
      return;
    }
    try {
      log.info("Stopping LDAP connector task");
      if (tls != null) {
        tls.close();
      }
      if (ldapContext != null) {
        ldapContext.close();
      }
    } catch (NamingException | IOException e) {
      log.error("Error stopping LDAP connector task", e);
    }
  }
}
