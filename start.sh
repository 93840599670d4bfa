#!/usr/bin/env bash
# The start command: starts the push hub stand-in (stubs/push-hub) on 127.0.0.1:8099, the app's
# setting, then boots the app in Robolectric, which writes target/screenshot.png. Run the build
# command (mvn -B test) first.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.quavaren.pushhub.PushHub 8099 &
hub=$!
trap 'kill $hub' EXIT
mvn -B -o surefire:test -Dtest=StartApp
