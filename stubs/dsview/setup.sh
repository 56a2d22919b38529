#!/bin/sh
# Stand-in DSView install: sets up DSView's PostgreSQL database on this machine
# (role and database dsview, loaded from dsview.sql) for the files in bin/.
set -e
cd "$(dirname "$0")"
command -v pg_ctlcluster >/dev/null || { apt-get update && apt-get install -y postgresql; }
VERSION=$(ls /etc/postgresql)
pg_lsclusters -h | grep -q online || pg_ctlcluster --skip-systemctl-redirect $VERSION main start
psql_admin() { su postgres -c "psql -tAc \"$1\""; }
psql_admin "SELECT 1 FROM pg_roles WHERE rolname='dsview'" | grep -q 1 \
    || psql_admin "CREATE ROLE dsview LOGIN PASSWORD 'dsview-db'"
psql_admin "SELECT 1 FROM pg_database WHERE datname='dsview'" | grep -q 1 \
    || psql_admin "CREATE DATABASE dsview OWNER dsview"
PGPASSWORD=dsview-db psql -q -h localhost -U dsview -d dsview -v ON_ERROR_STOP=1 -f dsview.sql
