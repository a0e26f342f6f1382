#!/bin/sh
# Starts the game's Parse server (parse-server, index.js) on this machine's PostgreSQL, as root:
# the Debian cluster 15/main, the role and database "happymall" (with PostGIS), node_modules if
# missing, then the server in the background on http://localhost:1337/parse/ (log:
# /tmp/happymall-parse-server.log). Returns once /parse/health answers; at once if it already does.
# Needs the Debian packages postgresql-15 and postgresql-15-postgis-3, and node with npm.
set -e
cd "$(dirname "$0")"
HEALTH=http://localhost:1337/parse/health
LOG=/tmp/happymall-parse-server.log

if curl -fs "$HEALTH" >/dev/null 2>&1; then
  exit 0
fi

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
i=0
until runuser -u postgres -- pg_isready -q; do
  i=$((i + 1)); [ $i -lt 60 ] || { echo "PostgreSQL did not start" >&2; exit 1; }
  sleep 1
done

psql_su() { PGOPTIONS='--client-min-messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname = 'happymall'")" = 1 ] \
  || psql_su -c "CREATE ROLE happymall LOGIN PASSWORD 'happymall'"
[ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname = 'happymall'")" = 1 ] \
  || psql_su -c "CREATE DATABASE happymall OWNER happymall"
psql_su -d happymall -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node index.js >"$LOG" 2>&1 &
PID=$!
i=0
until curl -fs "$HEALTH" >/dev/null 2>&1; do
  i=$((i + 1))
  if [ $i -ge 120 ] || ! kill -0 $PID 2>/dev/null; then
    echo "parse-server did not answer $HEALTH; see $LOG:" >&2
    tail -20 "$LOG" >&2
    exit 1
  fi
  sleep 1
done
