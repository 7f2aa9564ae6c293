#!/usr/bin/env bash
# Stops the parse-server and the venues stand-in that start.sh started (by the pids they
# recorded). With --all, also stops the PostgreSQL cluster.
set -uo pipefail
cd "$(dirname "$0")"
PID_FILE=logs/parse-server.pid
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  kill "$(cat "$PID_FILE")"
  for _ in $(seq 1 20); do kill -0 "$(cat "$PID_FILE")" 2>/dev/null || break; sleep 0.5; done
  echo "stop.sh: parse-server stopped"
else
  echo "stop.sh: no parse-server running from $PID_FILE"
fi
rm -f "$PID_FILE"
if [ -f logs/venues.pid ] && kill -0 "$(cat logs/venues.pid)" 2>/dev/null; then
  kill "$(cat logs/venues.pid)" && echo "stop.sh: venues stand-in stopped"
fi
rm -f logs/venues.pid
if [ "${1:-}" = "--all" ]; then
  pg_ctlcluster "${PG_VERSION:-15}" "${PG_CLUSTER:-main}" stop || true
fi
