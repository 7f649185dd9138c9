#!/usr/bin/env bash
# Starts or stops the local servers the programs and tests use, from Debian's packages
# (redis-server, zookeeper):
#   Redis Cluster 127.0.0.1:7000-7005 (3 masters, 1 replica each)           - part 001
#   Redis Cluster 127.0.0.1:7010 (one node, requirepass r2mpass)             - part 001, passwords
#   plain redis-server 6390 (master), 6391 (its replica),
#                      6392 (master), 6393 (its replica)                     - part 002
#   plain redis-server 6394, a scratch node that tests may flush                - part 001
#   ZooKeeper 127.0.0.1:2181, with /wy-redis/app/r2m-demo and /wy-redis/app/testMem
#   holding a seed node of the cluster                                       - parts 001 to 003
# Usage: scripts/servers.sh start|stop      Data: $R2M_SERVERS_DIR (default /tmp/r2m-servers)
set -u
DIR=${R2M_SERVERS_DIR:-/tmp/r2m-servers}
ZK_CP=/etc/zookeeper/conf:/usr/share/java/zookeeper.jar
CLUSTER_PORTS="7000 7001 7002 7003 7004 7005"
PLAIN_PORTS="6390 6391 6392 6393 6394"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

wait_for() { # command... ; up to 30 s
  for _ in $(seq 1 60); do "$@" >/dev/null 2>&1 && return 0; sleep 0.5; done
  echo "timed out: $*" >&2; return 1
}

redis_start() { # port extra-args...
  local port=$1; shift
  mkdir -p "$DIR/redis-$port"
  running "$DIR/redis-$port/pid" && return 0
  rm -f "$DIR/redis-$port/nodes.conf" "$DIR/redis-$port/dump.rdb"
  redis-server --port "$port" --bind 127.0.0.1 --dir "$DIR/redis-$port" --daemonize yes \
    --pidfile "$DIR/redis-$port/pid" --logfile "$DIR/redis-$port/log" --save '' --appendonly no "$@"
  wait_for test -s "$DIR/redis-$port/pid"
}

zk_cli() { java -cp "$ZK_CP" org.apache.zookeeper.ZooKeeperMain -server 127.0.0.1:2181 "$@" 2>/dev/null; }

start() {
  mkdir -p "$DIR"
  for p in $CLUSTER_PORTS; do redis_start "$p" --cluster-enabled yes --cluster-node-timeout 5000; done
  redis_start 7010 --cluster-enabled yes --requirepass r2mpass --masterauth r2mpass
  redis_start 6390; redis_start 6391 --replicaof 127.0.0.1 6390
  redis_start 6392; redis_start 6393 --replicaof 127.0.0.1 6392
  redis_start 6394
  for p in $CLUSTER_PORTS 7010 $PLAIN_PORTS; do
    wait_for redis-cli -p "$p" -a r2mpass --no-auth-warning ping
  done
  if ! redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok'; then
    local nodes=""; for p in $CLUSTER_PORTS; do nodes="$nodes 127.0.0.1:$p"; done
    redis-cli --cluster create $nodes --cluster-replicas 1 --cluster-yes >"$DIR/cluster-create.log" 2>&1
  fi
  if ! redis-cli -p 7010 -a r2mpass --no-auth-warning cluster info | grep -q 'cluster_state:ok'; then
    redis-cli -p 7010 -a r2mpass --no-auth-warning cluster addslotsrange 0 16383 >/dev/null
  fi
  for p in $CLUSTER_PORTS; do
    wait_for sh -c "redis-cli -p $p cluster info | grep -q cluster_state:ok"
  done
  wait_for sh -c "redis-cli -p 7010 -a r2mpass --no-auth-warning cluster info | grep -q cluster_state:ok"
  for p in $CLUSTER_PORTS 6391 6393; do
    wait_for sh -c "redis-cli -p $p info replication | grep -qE 'master_link_status:up|connected_slaves:1'"
  done

  mkdir -p "$DIR/zk"
  if ! running "$DIR/zk/pid"; then
    nohup java -Dzookeeper.admin.enableServer=false -cp "$ZK_CP" \
      org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$DIR/zk/data" >"$DIR/zk/log" 2>&1 &
    echo $! >"$DIR/zk/pid"
  fi
  wait_for sh -c "echo srvr | timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/2181; cat >&3; cat <&3' | grep -q Mode"
  for app in r2m-demo testMem; do
    zk_cli create /wy-redis "" >/dev/null; zk_cli create /wy-redis/app "" >/dev/null
    zk_cli create /wy-redis/app/$app "127.0.0.1:7000" >/dev/null
  done
  echo "servers up in $DIR"
}

stop() {
  for f in "$DIR"/redis-*/pid "$DIR"/zk/pid; do
    [ -f "$f" ] || continue
    running "$f" && kill "$(cat "$f")"
    rm -f "$f"
  done
  echo "servers stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
