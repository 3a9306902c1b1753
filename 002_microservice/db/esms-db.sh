#!/usr/bin/env bash
# Creates the PostgreSQL database esms of the ESMS microservice (epim.db.url / epx.db.url in
# 002_microservice/src/main/resources/services.properties) with the tables its handlers read:
# SQL_Registry (registered queries of /services/api/sql), B_USER, B_GROUP, B_GROUP_USER (who may run
# them) and [Scheduled Imports] (/services/api/scheduledImport). Safe to run again.
set -euo pipefail
PSQL="psql -h 127.0.0.1 -p 5432 -U postgres -v ON_ERROR_STOP=1 -q"
$PSQL -d postgres -tAc "select 1 from pg_database where datname = 'esms'" | grep -q 1 \
  || $PSQL -d postgres -c "create database esms"
$PSQL -d esms <<'SQL'
create table if not exists SQL_Registry (
  Query_Name       varchar(200) primary key,
  SQL              text not null,
  "Database"       varchar(50),
  Authorized_Group varchar(2000),
  Parameter_Name   varchar(2000),
  Parameter_Type   varchar(2000)
);
create table if not exists B_USER (
  USER_ID bigint primary key,
  LOGIN   varchar(200) not null unique
);
create table if not exists B_GROUP (
  GROUP_ID bigint primary key,
  NAME     varchar(200) not null unique
);
create table if not exists B_GROUP_USER (
  GROUP_ID bigint not null references B_GROUP,
  USER_ID  bigint not null references B_USER,
  primary key (GROUP_ID, USER_ID)
);
create table if not exists "Scheduled Imports" (
  Import_Name varchar(200) primary key,
  Description text
);
SQL
