#!/bin/bash
# PostgreSQL and MariaDB for the JDBC ITs (io.ixmevo.agent.trace.integrations.jdbc.*IT).
# Run as root with no stdin (CI). Installs the Debian packages when missing, starts both servers on
# 127.0.0.1 (PostgreSQL 5432, MariaDB 3306) and creates user "ixmevo" / password "ixmevo" owning
# database "ixmevo" on each. Safe to run again while they are running.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  apt-get install -y -q postgresql mariadb-server
fi

# PostgreSQL: Debian's cluster listens on localhost only and allows password logins over TCP.
PG_VERSION=$(ls /usr/lib/postgresql | sort -V | tail -1)
pg_lsclusters -h | grep -q "^$PG_VERSION main " || pg_createcluster "$PG_VERSION" main
pg_lsclusters -h | grep -q "^$PG_VERSION main .* online" || \
  pg_ctlcluster "$PG_VERSION" main start -- -o "-c listen_addresses=127.0.0.1 -c port=5432"
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_roles WHERE rolname='ixmevo'\"" </dev/null | grep -q 1 || \
  su postgres -c "psql -q -c \"CREATE ROLE ixmevo LOGIN PASSWORD 'ixmevo'\"" </dev/null
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_database WHERE datname='ixmevo'\"" </dev/null | grep -q 1 || \
  su postgres -c "psql -q -c \"CREATE DATABASE ixmevo OWNER ixmevo\"" </dev/null

# MariaDB: Debian's server config binds 127.0.0.1; root logs in through the unix socket.
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mysqld_safe --bind-address=127.0.0.1 --port=3306 </dev/null >/var/log/mariadb-ci.log 2>&1 &)
  for i in $(seq 1 30); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot </dev/null -e "
  CREATE DATABASE IF NOT EXISTS ixmevo;
  CREATE USER IF NOT EXISTS 'ixmevo'@'127.0.0.1' IDENTIFIED BY 'ixmevo';
  CREATE USER IF NOT EXISTS 'ixmevo'@'localhost' IDENTIFIED BY 'ixmevo';
  GRANT ALL PRIVILEGES ON ixmevo.* TO 'ixmevo'@'127.0.0.1';
  GRANT ALL PRIVILEGES ON ixmevo.* TO 'ixmevo'@'localhost';
  FLUSH PRIVILEGES;"
echo "ci-db: PostgreSQL on 127.0.0.1:5432 and MariaDB on 127.0.0.1:3306 ready (user/password/db ixmevo)"
