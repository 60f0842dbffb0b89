#!/usr/bin/env bash
# The start: builds the module and its host example (src/test/java/.../Host.java), then runs the
# host on a calls file, or on standard input when none is named.
# Usage: ./start.sh [CALLS] [--storage DIR] [--wifi SSID IPV4]
set -e
here="$(cd "$(dirname "$0")" && pwd)"
mvn -q -B -f "$here/pom.xml" -DskipTests test-compile
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$(cat "$here/target/test.classpath")" \
    com.example.uniplugin_jt808.Host "$@"
