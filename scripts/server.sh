#!/usr/bin/env bash
# Sourced by test.sh and start.sh: starts the replacement server (stubs/NewsServer.java) on
# NEWS_PORT (default 8089) and stops it when the calling script exits.
NEWS_PORT=${NEWS_PORT:-8089}
mkdir -p target
java stubs/NewsServer.java "$NEWS_PORT" > target/news-server.log 2>&1 &
NEWS_SERVER_PID=$!
trap 'kill $NEWS_SERVER_PID 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/"$NEWS_PORT") 2>/dev/null && break
  sleep 0.2
done
