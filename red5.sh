#!/usr/bin/env bash
# Assembles a Red5 server home from Maven with this plug-in and the "live" application, and starts or stops it.
#   ./red5.sh start   build the plug-in, assemble red5home/ and start Red5 (log: red5home/red5.log)
#   ./red5.sh stop    stop it
# RED5_HOME, JAVA and JAVA_OPTS are honoured. Addresses are in server/conf/red5.properties.
set -euo pipefail
cd "$(dirname "$0")"
RED5_HOME=${RED5_HOME:-$PWD/red5home}
JAVA=${JAVA:-java}
MVN="mvn -B -ntp -q"

assemble() {
    $MVN package -DskipTests
    rm -rf "$RED5_HOME"
    mkdir -p "$RED5_HOME/lib" "$RED5_HOME/plugins"
    # the server: Red5, its websocket plug-in and their libraries
    $MVN dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory="$RED5_HOME/lib"
    mv "$RED5_HOME"/lib/red5-server-1*.jar "$RED5_HOME/red5-server.jar"
    mv "$RED5_HOME"/lib/red5-service-*.jar "$RED5_HOME/red5-service.jar"
    mv "$RED5_HOME"/lib/websocket-*.jar "$RED5_HOME/plugins/"
    # the plug-in and its own libraries (libjitsi is inside the plug-in jar)
    $MVN dependency:copy-dependencies -DincludeScope=runtime -DexcludeArtifactIds=libjitsi -DoutputDirectory="$RED5_HOME/plugins"
    cp target/webrtc-plugin-*.jar "$RED5_HOME/plugins/"
    rm -f "$RED5_HOME"/plugins/original-*.jar
    cp -r server/conf server/webapps "$RED5_HOME/"
}

case "${1:-}" in
    start)
        assemble
        cd "$RED5_HOME"
        # shellcheck disable=SC2086
        # the jitsi-utils that fits ice4j loads libjitsi's natives through Runtime's own loader
        nohup "$JAVA" --add-opens java.base/java.lang=ALL-UNNAMED ${JAVA_OPTS:-} -Dred5.root="$RED5_HOME" -Dred5.config_root="$RED5_HOME/conf" \
            -Dlogback.configurationFile="$RED5_HOME/conf/logback.xml" \
            -cp "$RED5_HOME/red5-service.jar:$RED5_HOME/conf" org.red5.server.Bootstrap > red5.log 2>&1 &
        echo $! > red5.pid
        echo "Red5 started (pid $(cat red5.pid)), log: $RED5_HOME/red5.log"
        ;;
    stop)
        if [ -f "$RED5_HOME/red5.pid" ]; then
            pid=$(cat "$RED5_HOME/red5.pid")
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
            kill -9 "$pid" 2>/dev/null || true
            rm -f "$RED5_HOME/red5.pid"
            echo "Red5 stopped"
        else
            echo "Red5 is not running"
        fi
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
