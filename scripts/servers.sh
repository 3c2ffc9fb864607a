#!/usr/bin/env bash
# Starts and stops the local servers the app talks to on 127.0.0.1: Debian's prosody (XMPP, domain
# argo, config stubs/prosody/prosody.cfg.lua) and the backend replacement (stubs/java/localservers:
# REST API, OAuth token, file transfer, Translate/Vision stand-ins, signaling WebSocket).
#   scripts/servers.sh start    start both (fresh state), wait until they listen, print the -D settings
#   scripts/servers.sh stop     stop both by the pids saved under target/servers/
#   scripts/servers.sh env      print the -D settings that point the app at the servers
# Ports: HTTP_PORT (8080), SIGNAL_PORT (8089), XMPP_PORT (5222); MATCHING_TIMEOUT_MS (30000) is how long
# a random search waits for a partner. Logs: target/servers/*.log.
set -uo pipefail
cd "$(dirname "$0")/.."
root=$PWD
dir=$root/target/servers
host=127.0.0.1
HTTP_PORT=${HTTP_PORT:-8080} SIGNAL_PORT=${SIGNAL_PORT:-8089} XMPP_PORT=${XMPP_PORT:-5222}

settings() {
    local http=http://$host:$HTTP_PORT
    echo "-DapiBaseUrl=$http/api/ -DtokenUrl=$http/oauth/token" \
         "-DchatHost=$host -DxmppPort=$XMPP_PORT" \
         "-DchatUrl=http://$host -DchatSslPort=$HTTP_PORT -DchatServerAddress=http://$host -DchatBoshPort=$HTTP_PORT" \
         "-DtranslateUrl=$http/language/translate/v2 -DvisionRootUrl=$http/"
}

listening() { (exec 3<>"/dev/tcp/$host/$1") 2>/dev/null; }

stop() {
    for name in backend prosody; do
        local pidfile=$dir/$name.pid
        [ -f "$pidfile" ] || continue
        local pid; pid=$(cat "$pidfile")
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
            kill -9 "$pid" 2>/dev/null
        fi
        rm -f "$pidfile"
    done
}

start() {
    stop
    for port in "$HTTP_PORT" "$SIGNAL_PORT" "$XMPP_PORT"; do
        if listening "$port"; then echo "port $port on $host is already in use" >&2; exit 1; fi
    done
    mkdir -p "$dir"
    # Class path of the build's dependencies (Gson, Smack, Java-WebSocket), cached until pom.xml changes.
    if [ ! -s "$dir/classpath.txt" ] || [ pom.xml -nt "$dir/classpath.txt" ]; then
        mvn -q -o dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" >"$dir/mvn.log" 2>&1 ||
        mvn -q dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" >"$dir/mvn.log" 2>&1 ||
        { cat "$dir/mvn.log" >&2; exit 1; }
    fi
    local cp; cp="$dir/classes:$root/target/classes:$(cat "$dir/classpath.txt")"
    rm -rf "$dir/classes" && mkdir -p "$dir/classes"
    javac -nowarn -encoding UTF-8 -d "$dir/classes" -cp "$cp" stubs/java/localservers/*.java || exit 1

    # Fresh XMPP accounts each start: the backend's users live in memory only.
    rm -rf "$dir/prosody-data" && mkdir -p "$dir/prosody-data"
    (cd "$dir" && PROSODY_DATA="$dir/prosody-data" XMPP_PORT=$XMPP_PORT \
        exec prosody -F --config "$root/stubs/prosody/prosody.cfg.lua") >"$dir/prosody.log" 2>&1 &
    echo $! >"$dir/prosody.pid"
    for _ in $(seq 100); do listening "$XMPP_PORT" && break; sleep 0.2; done
    listening "$XMPP_PORT" || { echo "prosody did not start, see $dir/prosody.log" >&2; stop; exit 1; }

    (exec java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED -cp "$cp" -Dlocalservers.httpPort="$HTTP_PORT" -Dlocalservers.signalPort="$SIGNAL_PORT" \
        -Dlocalservers.xmppPort="$XMPP_PORT" -Dlocalservers.itemDir="$root/src/main/res/raw" \
        -DmatchingTimeoutMs="${MATCHING_TIMEOUT_MS:-30000}" \
        localservers.LocalServers) >"$dir/backend.log" 2>&1 &
    echo $! >"$dir/backend.pid"
    for _ in $(seq 150); do listening "$HTTP_PORT" && listening "$SIGNAL_PORT" && break; sleep 0.2; done
    if ! { listening "$HTTP_PORT" && listening "$SIGNAL_PORT"; }; then
        echo "backend did not start, see $dir/backend.log" >&2; stop; exit 1
    fi
    settings
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    env) settings ;;
    *) echo "usage: $0 start|stop|env" >&2; exit 2 ;;
esac
