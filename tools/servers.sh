#!/usr/bin/env bash
# Starts or stops the XMPP server the app talks to: Debian's prosody with tools/prosody.cfg.lua, as a process of
# this project (data and log in /tmp/valravik-prosody). Start also makes the jabber_system_account login.
# Usage: tools/servers.sh start|stop
set -e
cd "$(dirname "$0")/.."
DIR=/tmp/valravik-prosody
CFG="$PWD/tools/prosody.cfg.lua"
setting() { sed -n "s/^$1=//p" src/main/resources/valravik_config.properties | tr -d '\r '; }
export JABBER_HOST=$(setting jabber_host) JABBER_PORT=$(setting jabber_port) JABBER_SERVER=$(setting jabber_server) \
	JABBER_SYSTEM_ACCOUNT=$(setting jabber_system_account)
running() { [ -f $DIR/prosody.pid ] && kill -0 "$(cat $DIR/prosody.pid)" 2>/dev/null; }
case "$1" in
start)
	running && exit 0
	mkdir -p $DIR/data
	prosodyctl --config "$CFG" register $JABBER_SYSTEM_ACCOUNT $JABBER_SERVER "$(setting jabber_system_password)" 2>/dev/null
	nohup prosody --config "$CFG" >>$DIR/prosody.log 2>&1 &
	PID=$!
	for i in $(seq 100); do
		kill -0 $PID 2>/dev/null || break
		(exec 3<>/dev/tcp/$JABBER_HOST/$JABBER_PORT) 2>/dev/null && exit 0
		sleep 0.1
	done
	echo "prosody did not start, see $DIR/prosody.log" >&2
	exit 1;;
stop)
	running || exit 0
	PID=$(cat $DIR/prosody.pid)
	kill "$PID"
	while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2;;
esac
