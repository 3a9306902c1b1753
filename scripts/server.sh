#!/usr/bin/env bash
# scripts/server.sh start|stop — the server (epimServer.ear) in WildFly 26.1.3.Final, on 127.0.0.1.
# start: builds the EAR when it is missing or older than the sources (mvn package, tests skipped), creates the
#        PostgreSQL database of epim.connection.url with its schema when it does not exist (scripts/db-create.sh),
#        sets WildFly up (scripts/wildfly-setup.sh), starts it with the full profile bound to 127.0.0.1 (HTTP,
#        remote naming, EJB and JMS on port 8080, management on 9990) and deploys the EAR, waiting until it is
#        deployed; a failed deployment ends it with the error and exit status 1 (the server keeps running: stop it
#        with stop).
#        Starts the stand-ins of stubs/workflow-server (127.0.0.1:8099) and stubs/dedup-service (127.0.0.1:8094)
#        unless their ports are in use (logs and pids: target/workflow-server.*, target/dedup-service.*).
#        The server's PATH has stubs/native2ascii first (the JDK 8 tool native2ascii, gone from JDK 17); the
#        stand-in of the desktop-publishing server (stubs/indesign-server) is started at publish.indesign.server.url
#        when that is a free 127.0.0.1 port (log and pid in target/).
# stop:  shuts WildFly and the stand-ins it started down.
# Logs: target/wildfly/standalone/log/server.log (console: target/wildfly/console.log).
set -euo pipefail
cd "$(dirname "$0")/.."

WF_HOME=$PWD/target/wildfly
EAR=epimServer/target/epimServer.ear
DEPLOYMENTS=$WF_HOME/standalone/deployments
PIDFILE=$WF_HOME/wildfly.pid
TIMEOUT=${EPIM_START_TIMEOUT:-600}

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

port_busy() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
  # build when the EAR is missing or older than a source (directories count: they change when a file goes)
  if [ ! -f "$EAR" ] || [ -n "$(find pom.xml 001_mitevan epimServer stubs -name target -prune -o \
      -newer "$EAR" -print -quit)" ]; then
    mvn -B -ntp -Dmaven.test.skip=true package -pl epimServer,stubs/workflow-server,stubs/dedup-service -am
  fi
  # the database of epim.connection.url, made once (db-create.sh drops and makes it)
  local db exists
  db=$(sed -n -E 's#^epim\.connection\.url=jdbc:postgresql://[^/]*/([^?;]*).*#\1#p' \
    001_mitevan/src/main/resources/sharedConfig.properties | tail -1)
  db=${db:-epim}
  exists=$(echo "SELECT 1 FROM pg_database WHERE datname = :'db'" |
    psql -h 127.0.0.1 -p 5432 -U postgres -d postgres -v db="$db" -tA)
  [ "$exists" = 1 ] || bash scripts/db-create.sh "$db"
  # the folders the settings name for logs, job files and uploads
  mkdir -p $(sed -n 's#^[^=]*=\(/tmp/epim/[^ ]*/\)$#\1#p' 001_mitevan/src/main/resources/sharedConfig.properties)
  bash scripts/wildfly-setup.sh
  # the stand-ins the jobs call: workflow server (epx.server.port) and deduplication service (deduplication.host)
  port_busy 8099 || { nohup java -cp "stubs/workflow-server/target/classes:001_mitevan/target/webcm/WEB-INF/lib/*" \
    com.mitevan.stubs.workflow.WorkflowServer 8099 > target/workflow-server.log 2>&1 & echo $! > target/workflow-server.pid; }
  port_busy 8094 || { nohup java -cp stubs/dedup-service/target/classes com.mitevan.stubs.dedup.DedupService 8094 \
    > target/dedup-service.log 2>&1 & echo $! > target/dedup-service.pid; }
  # the desktop-publishing server's stand-in
  local idsurl
  idsurl=$(sed -n 's#^publish\.indesign\.server\.url=127\.0\.0\.1:\([0-9]*\)$#\1#p' \
    001_mitevan/src/main/resources/sharedConfig.properties | tail -1)
  if [ -n "$idsurl" ] && ! port_busy "$idsurl"; then
    nohup stubs/indesign-server/runscript-server "127.0.0.1:$idsurl" > target/runscript-server.log 2>&1 &
    echo $! > target/runscript-server.pid
  fi

  touch "$WF_HOME/.epim-start"
  if running; then
    # a changed EAR is redeployed by the deployment scanner
    if cmp -s "$EAR" "$DEPLOYMENTS/epimServer.ear"; then
      echo "WildFly is already running with this epimServer.ear"
      return 0
    fi
    cp "$EAR" "$DEPLOYMENTS/epimServer.ear"
  else
    for p in 8080 9990; do
      if port_busy $p; then echo "port 127.0.0.1:$p is in use by another process" >&2; exit 1; fi
    done
    rm -f "$DEPLOYMENTS"/epimServer.ear.*
    cp "$EAR" "$DEPLOYMENTS/epimServer.ear"
    export LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE=$PIDFILE PATH=$PWD/stubs/native2ascii:$PATH
    export JAVA_OPTS="-Xms256m -Xmx2g -XX:MetaspaceSize=96M -XX:MaxMetaspaceSize=768m -Djava.net.preferIPv4Stack=true"
    JAVA_OPTS="$JAVA_OPTS -Djboss.modules.system.pkgs=org.jboss.byteman -Djava.awt.headless=true"
    nohup "$WF_HOME/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 \
      > "$WF_HOME/console.log" 2>&1 &
  fi

  echo "waiting for epimServer.ear to be deployed (log: $WF_HOME/standalone/log/server.log)"
  local waited=0 marker
  while :; do
    marker=$(find "$DEPLOYMENTS" -maxdepth 1 -newer "$WF_HOME/.epim-start" \
      \( -name epimServer.ear.deployed -o -name epimServer.ear.failed \) -print -quit)
    [ -n "$marker" ] && break
    if [ $waited -gt 5 ] && ! running; then
      echo "WildFly stopped while starting; see $WF_HOME/console.log" >&2; exit 1
    fi
    if [ $waited -ge "$TIMEOUT" ]; then echo "epimServer.ear not deployed after ${TIMEOUT}s" >&2; exit 1; fi
    sleep 1; waited=$((waited + 1))
  done
  if [ "${marker##*.}" = failed ]; then
    echo "epimServer.ear failed to deploy:" >&2; cat "$marker" >&2; echo >&2; exit 1
  fi
  echo "epimServer.ear deployed: http://127.0.0.1:8080/webcm/ (WildFly pid $(cat "$PIDFILE"))"
}

stop() {
  for f in target/workflow-server.pid target/dedup-service.pid; do
    [ -f $f ] && { kill "$(cat $f)" 2>/dev/null || true; rm -f $f; }
  done
  if [ -f target/runscript-server.pid ]; then
    kill "$(cat target/runscript-server.pid)" 2>/dev/null || true; rm -f target/runscript-server.pid
  fi
  if ! running; then echo "WildFly is not running"; return 0; fi
  local pid; pid=$(cat "$PIDFILE")
  "$WF_HOME/bin/jboss-cli.sh" --connect --controller=127.0.0.1:9990 --command=:shutdown > /dev/null || kill "$pid"
  for _ in $(seq 1 60); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$PIDFILE"; echo "WildFly stopped"; return 0; }
    sleep 1
  done
  kill "$pid"; sleep 2; rm -f "$PIDFILE"; echo "WildFly stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
