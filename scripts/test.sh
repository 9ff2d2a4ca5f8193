#!/usr/bin/env bash
# Builds the app and runs the whole test suite against the replacement server.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/server.sh
mvn -B test -Dnews.port="$NEWS_PORT" "$@"
