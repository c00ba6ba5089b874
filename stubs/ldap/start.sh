#!/usr/bin/env bash
# Stand-in for an LDAP server with StartTLS: UnboundID's in-memory directory server (from Maven
# Central), loaded with directory.ldif under dc=example,dc=com.
#   Usage: stubs/ldap/start.sh [PORT]   (default 1389; runs in the foreground)
# The keystore it makes for localhost and 127.0.0.1, $LDAP_STAND_IN_DIR/server.p12 (password
# changeit), is also the trust store a client such as a Connect worker needs.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-1389}
work=${LDAP_STAND_IN_DIR:-${TMPDIR:-/tmp}/tesseract-ldap}
mkdir -p "$work"
[ -f "$work/unboundid-ldapsdk.jar" ] || mvn -q -B \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
  -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.4 -DoutputDirectory="$work" -Dmdep.stripVersion=true
[ -f "$work/server.p12" ] || keytool -genkeypair -alias server -keyalg RSA -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 365 -storetype PKCS12 \
  -keystore "$work/server.p12" -storepass changeit
echo "LDAP stand-in: ldap://localhost:$port (StartTLS), trust store $work/server.p12"
exec java -cp "$work/unboundid-ldapsdk.jar" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
  --baseDN dc=example,dc=com --port "$port" --ldifFile "$here/directory.ldif" --useDefaultSchema \
  --useStartTLS --keyStorePath "$work/server.p12" --keyStorePassword changeit
