#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if needed, starts it on this machine (port 3306) with
# TLS on (a self-signed certificate) and creates the database and user that the MySQL store's test
# names; that user must connect over TLS. Run as root.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server openssl
fi
TLS=/etc/mysql/vellato-tls
if [ ! -f /etc/mysql/mariadb.conf.d/90-vellato-tls.cnf ]; then
  mkdir -p "$TLS"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -keyout "$TLS/key.pem" -out "$TLS/cert.pem" 2>/dev/null
  chown -R mysql:mysql "$TLS"
  printf '[mariadbd]\nssl_cert=%s/cert.pem\nssl_key=%s/key.pem\n' "$TLS" "$TLS" > /etc/mysql/mariadb.conf.d/90-vellato-tls.cnf
  if mariadb-admin ping >/dev/null 2>&1; then mariadb-admin shutdown; fi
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
ALTER USER 'vellato'@'localhost' REQUIRE SSL;
ALTER USER 'vellato'@'127.0.0.1' REQUIRE SSL;
FLUSH PRIVILEGES;
SQL
