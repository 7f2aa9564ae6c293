#!/usr/bin/env bash
# Starts the local backend the app talks to, and returns once it answers:
#   1. npm ci in server/ when node_modules is missing;
#   2. the Debian PostgreSQL cluster (packages postgresql, postgresql-15-postgis-3; this script
#      installs nothing by apt), its role, database and the postgis extension;
#   3. parse-server (server/index.js) in the background on http://127.0.0.1:1337/parse,
#      log in server/logs/parse-server.log;
#   4. the seed rows (server/seed.json), for classes that have none yet;
#   5. the venue and place search stand-in (stubs/venues/server.js) on http://127.0.0.1:1338,
#      log in server/logs/venues.log.
# Safe to run again: whatever is already there or running is left as it is.
# Env (all optional): PG_VERSION (15), PG_CLUSTER (main), MC_DB_NAME / MC_DB_USER /
# MC_DB_PASSWORD (modelclub), PARSE_PORT (1337), PARSE_MASTER_KEY, see config.js; VENUES_PORT (1338).
set -euo pipefail

cd "$(dirname "$0")"
SERVER_DIR=$(pwd)
PG_VERSION=${PG_VERSION:-15}
PG_CLUSTER=${PG_CLUSTER:-main}
DB_NAME=${MC_DB_NAME:-modelclub}
DB_USER=${MC_DB_USER:-modelclub}
DB_PASSWORD=${MC_DB_PASSWORD:-modelclub}
PARSE_PORT=${PARSE_PORT:-1337}
HEALTH_URL="http://127.0.0.1:${PARSE_PORT}/parse/health"
LOG_DIR="$SERVER_DIR/logs"
PID_FILE="$LOG_DIR/parse-server.pid"
mkdir -p "$LOG_DIR"

log() { echo "start.sh: $*"; }

# 1. node modules
if [ ! -d node_modules ]; then
  log "npm ci"
  npm ci --no-audit --no-fund
fi

# 2. PostgreSQL
as_postgres() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -n -u postgres "$@"; fi
}
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {f=1} END {exit !f}'; then
  log "creating cluster $PG_VERSION/$PG_CLUSTER"
  pg_createcluster "$PG_VERSION" "$PG_CLUSTER"
fi
PGPORT=$(pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $3}')
export PGPORT
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c && $4=="online" {f=1} END {exit !f}'; then
  log "starting PostgreSQL $PG_VERSION/$PG_CLUSTER"
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
fi
for _ in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p "$PGPORT" && break
  sleep 1
done
pg_isready -h 127.0.0.1 -p "$PGPORT"

psql_admin() { PGOPTIONS="-c client_min_messages=warning" as_postgres psql -X -q -v ON_ERROR_STOP=1 -p "$PGPORT" "$@"; }
if [ "$(psql_admin -tAc "select 1 from pg_roles where rolname = '$DB_USER'")" != 1 ]; then
  log "creating role $DB_USER"
  psql_admin -c "create role \"$DB_USER\" login password '$DB_PASSWORD'"
fi
if [ "$(psql_admin -tAc "select 1 from pg_database where datname = '$DB_NAME'")" != 1 ]; then
  log "creating database $DB_NAME"
  psql_admin -c "create database \"$DB_NAME\" owner \"$DB_USER\""
fi
# Geo fields need PostGIS; only a superuser may create the extension.
psql_admin -d "$DB_NAME" -c "create extension if not exists postgis"

# 3. parse-server
export PGPORT MC_DB_NAME="$DB_NAME" MC_DB_USER="$DB_USER" MC_DB_PASSWORD="$DB_PASSWORD" PARSE_PORT
if curl -fsS -o /dev/null "$HEALTH_URL" 2>/dev/null; then
  log "parse-server already answers at $HEALTH_URL"
else
  log "starting parse-server, log in $LOG_DIR/parse-server.log"
  setsid nohup node index.js >>"$LOG_DIR/parse-server.log" 2>&1 </dev/null &
  echo $! >"$PID_FILE"
  for _ in $(seq 1 90); do
    curl -fsS -o /dev/null "$HEALTH_URL" 2>/dev/null && break
    if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
      log "parse-server exited; last log lines:"
      tail -n 40 "$LOG_DIR/parse-server.log" >&2
      exit 1
    fi
    sleep 1
  done
  if ! curl -fsS -o /dev/null "$HEALTH_URL"; then
    log "parse-server did not answer at $HEALTH_URL; last log lines:"
    tail -n 40 "$LOG_DIR/parse-server.log" >&2
    exit 1
  fi
  log "parse-server answers at $HEALTH_URL"
fi

# 4. seed
node seed.js

# 5. venue and place search stand-in
VENUES_PORT=${VENUES_PORT:-1338}
export VENUES_PORT
if curl -fsS -o /dev/null "http://127.0.0.1:${VENUES_PORT}/v2/venues/search" 2>/dev/null; then
  log "venues stand-in already answers on port $VENUES_PORT"
else
  setsid nohup node ../stubs/venues/server.js >>"$LOG_DIR/venues.log" 2>&1 </dev/null &
  echo $! >"$LOG_DIR/venues.pid"
  for _ in $(seq 1 20); do
    curl -fsS -o /dev/null "http://127.0.0.1:${VENUES_PORT}/v2/venues/search" 2>/dev/null && break
    sleep 0.5
  done
  log "venues stand-in on port $VENUES_PORT"
fi
log "ready"
