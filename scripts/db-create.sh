#!/bin/sh
# Drops and creates the server's PostgreSQL database (default "epim") on 127.0.0.1:5432 as user
# postgres, and loads the schema script of 001_mitevan into it.
# Usage: scripts/db-create.sh [dbname]
set -e
DB=${1:-epim}
DIR=$(cd "$(dirname "$0")/.." && pwd)
SCHEMA="$DIR/001_mitevan/src/main/resources/db/postgresql/schema.sql"
export PGHOST=127.0.0.1 PGPORT=5432 PGUSER=postgres
psql -q -v ON_ERROR_STOP=1 -d postgres -c "DROP DATABASE IF EXISTS \"$DB\""
psql -q -v ON_ERROR_STOP=1 -d postgres -c "CREATE DATABASE \"$DB\""
psql -q -v ON_ERROR_STOP=1 -d "$DB" -f "$SCHEMA"
echo "database $DB created from $SCHEMA"
