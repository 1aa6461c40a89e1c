#!/usr/bin/env bash
# The start: runs the Flutter host example (example/) under Robolectric with one method call.
# Usage: bash run.sh CHANNEL METHOD [JSON_ARGUMENTS]    e.g. bash run.sh messaging hello '{}'
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test -Dmdep.excludeTypes=aar
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.selbevan.host.FlutterHostExample "$@"
