#!/usr/bin/env bash
# Builds the mod with the stand-in host (stubs/) and starts the host in run/; console lines come
# from standard input. Pass --integrated for singleplayer.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p run
cd run
exec java -javaagent:../target/vellato-agent.jar -cp "../target/classes:$(cat ../target/classpath.txt)" standin.Host "$@"
