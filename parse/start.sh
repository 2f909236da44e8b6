#!/bin/bash
# Starts PostgreSQL 15 (private folder, port 5433) and the Parse server the app talks to
# (http://127.0.0.1:1337/parse). Run as root from anywhere; does nothing if the server already answers.
set -e
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health
if curl -sf "$HEALTH" >/dev/null; then exit 0; fi

PG=/usr/lib/postgresql/15/bin
DIR=${PARSE_PGDATA:-/tmp/parse-pgdata}
pg() { su postgres -c "$*"; }

if [ ! -f "$DIR/PG_VERSION" ]; then
  install -d -o postgres -g postgres -m 700 "$DIR"
  pg "$PG/initdb -D $DIR -U postgres --auth-local=trust --auth-host=scram-sha-256 -E UTF8 --locale=C.UTF-8" >/dev/null
fi
if ! pg "$PG/pg_ctl -D $DIR status" >/dev/null 2>&1; then
  pg "$PG/pg_ctl -D $DIR -l $DIR/server.log -o '-p 5433 -k $DIR -c listen_addresses=127.0.0.1' -w start" >/dev/null
fi
if [ -z "$(pg "$PG/psql -h $DIR -p 5433 -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"")" ]; then
  pg "$PG/psql -h $DIR -p 5433 -q -c \"CREATE ROLE parse LOGIN PASSWORD 'parsepw'\" -c 'CREATE DATABASE parse OWNER parse'"
fi

mkdir -p logs
nohup node_modules/.bin/parse-server --appId theriver1005 --clientKey clientkey --masterKey masterkey \
  --databaseURI postgres://parse:parsepw@127.0.0.1:5433/parse --mountPath /parse --port 1337 \
  --host 127.0.0.1 --allowClientClassCreation true >logs/parse-server.log 2>&1 &
for i in $(seq 60); do
  if curl -sf "$HEALTH" >/dev/null; then echo "Parse server up at http://127.0.0.1:1337/parse"; exit 0; fi
  sleep 1
done
echo "Parse server did not answer; see parse/logs/parse-server.log" >&2
exit 1
