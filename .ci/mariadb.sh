#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if needed, starts it on this machine (port 3306) and
# creates the database and user that the MySQL store's test names. Run as root.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &))
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS vellato_test;
CREATE USER IF NOT EXISTS 'vellato'@'localhost' IDENTIFIED BY 'vellato';
CREATE USER IF NOT EXISTS 'vellato'@'127.0.0.1' IDENTIFIED BY 'vellato';
GRANT ALL PRIVILEGES ON vellato_test.* TO 'vellato'@'localhost';
GRANT ALL PRIVILEGES ON vellato_test.* TO 'vellato'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
