#!/usr/bin/env bash
# Builds the service and starts it (in run/) against the mobile server stand-in, whose console is in
# front: type a JSON message per line to send it to the service. Arguments go to the stand-in
# (--update FILE, --jre-update ZIP); SERVICE_OPTS adds JVM options of the service.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dorg.eclipse.jetty.LEVEL=WARN -cp "target/classes:$(cat target/classpath.txt)" standin.MobileServer "$@"
