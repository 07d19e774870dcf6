#!/usr/bin/env bash
# Starts the mod on the stand-in host: builds, then runs Start in its own JVM with the loader's
# mixin agent, which gets the same flags ("--client" applies the config's client mixins too).
# Usage: bash example/start.sh [--op] [--client] < lines
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -n 1)
export JAVA_HOME
mvn -q -B process-classes < /dev/null >&2
exec "$JAVA_HOME/bin/java" "-javaagent:target/waywardcraft-1.0.0-agent.jar=$*" \
  -cp "target/classes:$(cat target/classpath.txt)" io.github.gartetec.waywardcraft.example.Start "$@"
