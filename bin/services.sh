#!/usr/bin/env bash
# Makes sure MariaDB (127.0.0.1:3306) and Redis (127.0.0.1:6379) run, installing them where missing,
# then makes database $1 from sun-dal/src/main/resources/schema.sql (anew when $2 is "fresh").
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
mysqladmin -uroot ping >/dev/null 2>&1 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
for _ in $(seq 60); do
    mysqladmin -uroot ping >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break
    sleep 1
done
if [ -n "${1:-}" ]; then
    [ "${2:-}" = fresh ] && mysql -uroot -e "DROP DATABASE IF EXISTS \`$1\`"
    mysql -uroot -e "CREATE DATABASE IF NOT EXISTS \`$1\` CHARACTER SET utf8mb4"
    mysql -uroot "$1" < sun-dal/src/main/resources/schema.sql
fi
