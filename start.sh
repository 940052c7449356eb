#!/bin/sh
# Starts Obbebex with the stand-ins: the web stand-in (as the HTTP proxy) and stubs/bin first on
# PATH. Extra JVM options go in JAVA_OPTS, e.g. JAVA_OPTS="-Duser.home=/tmp/peer1".
# WEB_PORT chooses the stand-in's port (default 18080).
set -e
cd "$(dirname "$0")"
WEB_PORT=${WEB_PORT:-18080}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
java stubs/web/WebStandIn.java "$WEB_PORT" &
WEB_PID=$!
trap 'kill $WEB_PID 2>/dev/null' EXIT INT TERM
sleep 2
PATH="$PWD/stubs/bin:$PATH" java $JAVA_OPTS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$WEB_PORT" \
	-cp "target/classes:$(cat target/classpath.txt)" obbebex.swt.SWTMainWindow "$@"
