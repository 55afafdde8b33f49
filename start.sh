#!/bin/bash
# The start: builds, then runs AppShell (the phone's screen and system, src/test/java) with the fake backend
# in-process; commands come one a line on standard input (README "Start").
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file="${HOSTS_FILE:-stubs/server/hosts}" \
    -Djavax.net.ssl.trustStore=target/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.eltavo.tintinapp.AppShell
