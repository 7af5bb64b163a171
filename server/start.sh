#!/bin/bash
# Installs and starts the local Parse Server (with PostgreSQL) that the app's sign-in and cloud
# sync use, and writes its PID to server/parse-server.pid.
set -e
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
pg_ctlcluster 15 main start || true
until pg_isready -q -h 127.0.0.1; do sleep 1; done
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='mesnevi'\"" | grep -q 1 ||
    su postgres -c "psql -c \"CREATE ROLE mesnevi LOGIN PASSWORD 'mesnevi'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='mesnevi'\"" | grep -q 1 ||
    su postgres -c "createdb -O mesnevi mesnevi"
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
echo $! > parse-server.pid
for i in $(seq 60); do
    curl -sf http://127.0.0.1:1337/parse/health > /dev/null && exit 0
    sleep 1
done
cat parse-server.log
exit 1
