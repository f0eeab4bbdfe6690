#!/usr/bin/env bash
# Stops the replacement server that stubs/server/start.sh started (the pid in target/server.pid).
set -uo pipefail
pidfile="$(cd "$(dirname "$0")" && pwd)/target/server.pid"
if [ ! -f "$pidfile" ]; then
  echo "Replacement server not running (no $pidfile)"
  exit 0
fi
pid="$(cat "$pidfile")"
if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q "server.Main"; then
  kill "$pid"
  for _ in $(seq 1 50); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.2
  done
  if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
  echo "Replacement server stopped (pid $pid)"
else
  echo "Replacement server not running (stale pid $pid)"
fi
rm -f "$pidfile"
