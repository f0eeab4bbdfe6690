#!/usr/bin/env bash
# Starts the replacement of the app's own server (stubs/server) in the background: builds it with
# Maven, starts it, waits until its port answers and writes its pid to target/server.pid. Its output,
# with each SMS code it issues, goes to target/server.log. Settings: SERVER_PORT (80), SERVER_BIND
# (127.0.0.1), SERVER_DES_KEY, SERVER_SEED, SERVER_FILES, SERVER_MEDIA_HOST (see server/Main.java).
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
target="$dir/target"
port="${SERVER_PORT:-80}"
bind="${SERVER_BIND:-127.0.0.1}"

if [ -f "$target/server.pid" ] && kill -0 "$(cat "$target/server.pid")" 2>/dev/null; then
  echo "Replacement server already running (pid $(cat "$target/server.pid")); log: $target/server.log"
  exit 0
fi

if ! build="$(mvn -q -B -f "$dir/pom.xml" package 2>&1)"; then
  echo "$build" >&2
  exit 1
fi
mkdir -p "$target/files"
SERVER_SEED="${SERVER_SEED:-$dir/seed.json}" SERVER_FILES="${SERVER_FILES:-$target/files}" \
  nohup java -Dfile.encoding=UTF-8 -cp "$target/classes:$target/lib/*" server.Main > "$target/server.log" 2>&1 < /dev/null &
pid=$!
echo "$pid" > "$target/server.pid"

for _ in $(seq 1 100); do
  if (exec 3<>"/dev/tcp/$bind/$port") 2>/dev/null; then
    echo "Replacement server running on $bind:$port (pid $pid); log and SMS codes: $target/server.log"
    exit 0
  fi
  if ! kill -0 "$pid" 2>/dev/null; then
    break
  fi
  sleep 0.2
done
echo "Replacement server did not start; its log ($target/server.log):" >&2
cat "$target/server.log" >&2
kill "$pid" 2>/dev/null || true
rm -f "$target/server.pid"
exit 1
