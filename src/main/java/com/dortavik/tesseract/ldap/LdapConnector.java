/*
 * Kafka Connect source connector that passes its startup properties to a single task and checks,
 * during validation, that the configured LDAP server can be reached and searched. start stores the
 * properties, taskConfigs copies them into one task config, and stop clears them. validate runs
 * field validation first and tries a live StartTLS connection only when the URL, user DN and
 * password fields have no errors. A failed connection is reported as an error on the URL field.
 */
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
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConnector extends SourceConnector {

  private Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Set by start and cleared by stop; a null value means there is nothing to hand to tasks.
   */
  private Map<String, String> props;

  public LdapConnector() {}

  @Override
  public String version() {
    return VersionUtils.getVersion();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return LdapConnectorTask.class;
  }

  @Override
  public void start(Map<String, String> props) {
    this.props = props;
  }

  @Override
  public List<Map<String, String>> taskConfigs(final int maxTasks) {
    // Before start or after stop, no task configs are produced.
    if (props == null) return Collections.emptyList();
    // Exactly one config is returned whatever maxTasks is, and it is a copy, so later changes to
    // this map do not reach the task.
    return Collections.singletonList(new HashMap<>(props));
  }

  @Override
  public void stop() {
    props = null;
  }

  @Override
  public ConfigDef config() {
    return LdapConnectorConfig.configDef();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // First, validate all of the individual fields.
    final Configuration config = Configuration.from(connectorConfigs);
    Map<String, ConfigValue> results = config.validate(LdapConnectorConfig.ALL_FIELDS);
    ConfigValue ldapUrlValue = results.get(LdapConnectorConfig.LDAP_URL.name());
    ConfigValue userDnValue = results.get(LdapConnectorConfig.USER_DN.name());
    ConfigValue passwordValue = results.get(LdapConnectorConfig.PASSWORD.name());

    // Skips the connection test when any of the three connection fields already failed; those
    // fields report their own errors instead.
    if (ldapUrlValue.errorMessages().isEmpty()
        && userDnValue.errorMessages().isEmpty()
        && passwordValue.errorMessages().isEmpty()) {

      String ldapUrl = config.getString(LdapConnectorConfig.LDAP_URL.name());
      String userDn = config.getString(LdapConnectorConfig.USER_DN.name());
      String password = config.getString(LdapConnectorConfig.PASSWORD.name());
      String ldapBaseDn = config.getString(LdapConnectorConfig.LDAP_BASE_DN.name());

      LdapContext ctx = null;
      StartTlsResponse tls = null;
      try {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        log.info("Attempting connection");
        ctx = new InitialLdapContext(env, null);
        // StartTLS is negotiated on the plain connection before the simple-authentication
        // credentials are added to the context environment.
        tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
        tls.negotiate();
        ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "Simple");
        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, userDn);
        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> searchResults =
            ctx.search(ldapBaseDn, "(cn=admin)", controls);
        // An empty search result throws ConnectException, which the catch below does not handle,
        // so it leaves validate instead of becoming a field error.
        if (!searchResults.hasMore()) {
          throw new ConnectException("Unable to fetch data from ldap after connection is made.");
        } else {
          while (searchResults.hasMore()) {
            SearchResult searchResult = searchResults.next();
            log.info("{}", searchResult);
          }
        }
        log.info("Connection successful");
        tls.close();
        ctx.close();
      } catch (NamingException | IOException e) {
        log.info("Failed testing connection for {} with user '{}'", ldapUrl, userDn);
        // The message includes the naming or I/O error text and becomes part of the returned
        // Config.
        ldapUrlValue.addErrorMessage("Unable to connect: " + e.getMessage());
      } finally {
        // Runs on success, on a caught failure and on the empty-result exception, so the TLS
        // session and the context are closed in every case.
        try {
          if (tls != null) tls.close();
          if (ctx != null) ctx.close();
        } catch (NamingException | IOException e) {
          log.warn("Could not close LDAP context");
        }
      }
    }
    // Returns the results for all fields, including any connection error added above.
    return new Config(new ArrayList<>(results.values()));
  }
}
