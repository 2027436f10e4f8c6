#!/usr/bin/env bash
# Installs, where missing, Debian's redis-server and mariadb-server and starts what the library needs:
# a Redis Cluster of three masters on 127.0.0.1:7000-7002, and MariaDB with the database, user and
# vbClientBalance table that src/main/resources/balance.properties names. Running it again changes nothing.
set -euo pipefail
cd "$(dirname "$0")/.."
settings=src/main/resources/balance.properties
setting() { sed -n "s/^$1=//p" "$settings"; }
sudo=; [ "$(id -u)" -eq 0 ] || sudo=sudo

missing=()
command -v redis-server >/dev/null || missing+=(redis-server)
command -v mariadbd >/dev/null || missing+=(mariadb-server)
if [ ${#missing[@]} -gt 0 ]; then
  $sudo apt-get update -q
  $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

pass=$(setting redis.password)
cli() { redis-cli -p "$1" -a "$pass" --no-auth-warning "${@:2}"; }
dir=/var/lib/balance-redis
for port in 7000 7001 7002; do
  cli $port ping 2>/dev/null | grep -q PONG && continue
  $sudo mkdir -p "$dir/$port"
  $sudo redis-server --port $port --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file nodes.conf \
    --dir "$dir/$port" --requirepass "$pass" --masterauth "$pass" --save '' --appendonly no \
    --daemonize yes --logfile "$dir/$port/redis.log"
  until cli $port ping 2>/dev/null | grep -q PONG; do sleep 0.2; done
done
if ! cli 7000 cluster info | grep -q 'cluster_slots_assigned:16384'; then
  redis-cli -a "$pass" --no-auth-warning --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 \
    --cluster-replicas 0 --cluster-yes
fi
until cli 7000 cluster info | grep -q 'cluster_state:ok'; do sleep 0.2; done

$sudo mariadb-admin ping >/dev/null 2>&1 || $sudo service mariadb start
db=$(setting db.url | sed 's#.*/##; s#?.*##')
$sudo mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$(setting db.user)'@'localhost' IDENTIFIED BY '$(setting db.password)';
GRANT ALL ON \`$db\`.* TO '$(setting db.user)'@'localhost';
SQL
$sudo mariadb "$db" < src/main/resources/vbClientBalance.sql
echo "services: Redis Cluster on 127.0.0.1:7000-7002 and MariaDB database $db are up"
