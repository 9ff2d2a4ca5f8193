#!/usr/bin/env bash
# Starts the app the way its host does: launches the launcher activity under Robolectric
# (src/start/java/com/dortero/news/Start.java) against the replacement server, prints the texts
# on screen and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/server.sh
mvn -B -q -Pstart test -Dnews.port="$NEWS_PORT" "$@"
