#!/usr/bin/env bash
# Builds the app and its host, then starts the app under Robolectric with the API server and VPN
# peers on 127.0.0.1 (stubs/host/java/base/appservice/host/AppHost.java). Commands on standard
# input: tap <id|text>, back, home, open, start <activity class>, wait <seconds>, screen, quit.
# Arguments go to java before the main class, e.g. -Dapi.port=8090.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile </dev/null
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/host.cp -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native "$@" \
    -cp "target/test-classes:target/classes:target/aar-test-classes:$(cat target/host.cp)" base.appservice.host.AppHost
