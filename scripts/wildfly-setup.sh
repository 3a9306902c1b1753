#!/usr/bin/env bash
# Sets up WildFly 26.1.3.Final for epimServer in target/wildfly (at the repository root):
#  - unpacks it from the local Maven repository (mvn dependency:get fetches org.wildfly:wildfly-dist:zip there first);
#  - full profile (standalone-full.xml, messaging): the queues EPIMJobsQueue, EPIMBatchQueue and EPIMEventQueue,
#    bound as java:/jms/queue/<name> and, for remote clients, java:jboss/exported/jms/queue/<name>, beside the
#    profile's java:jboss/exported/jms/RemoteConnectionFactory;
#  - the system property application.properties.location = the settings folder
#    standalone/configuration/epim, which gets a copy of sharedConfig.properties and eMessages*.properties;
#  - the application user named by the <appserver.vendor>.context.username setting, in role guest (allowed to send
#    to and consume from the queues); its password is EPIM_APP_PASSWORD, whose crypto.GenerateEncrypted form is the
#    <appserver.vendor>.context.pw setting.
# The server configuration is made once (delete target/wildfly to make it again); the settings folder and the user
# are brought up to date on every run. Used by scripts/server.sh start.
set -euo pipefail
cd "$(dirname "$0")/.."

WF_VERSION=26.1.3.Final
WF_HOME=$PWD/target/wildfly
M2_REPO=${M2_REPO:-$HOME/.m2/repository}
ZIP=$M2_REPO/org/wildfly/wildfly-dist/$WF_VERSION/wildfly-dist-$WF_VERSION.zip
SETTINGS=001_mitevan/src/main/resources
EPIM_APP_PASSWORD=${EPIM_APP_PASSWORD:-EpimApp.2026}

# last value of a key in sharedConfig.properties
setting() {
  sed -n -E "s/^[[:space:]]*${1//./\\.}[[:space:]]*[=:][[:space:]]*//p" "$SETTINGS/sharedConfig.properties" | tail -1
}

if [ ! -x "$WF_HOME/bin/standalone.sh" ]; then
  [ -f "$ZIP" ] || mvn -B -ntp -q dependency:get -Dartifact=org.wildfly:wildfly-dist:$WF_VERSION:zip -Dtransitive=false
  rm -rf "$WF_HOME" target/wildfly-$WF_VERSION
  mkdir -p target
  unzip -q "$ZIP" -d target
  mv target/wildfly-$WF_VERSION "$WF_HOME"
fi

if [ ! -f "$WF_HOME/.epim-configured" ]; then
  cat > "$WF_HOME/epim-setup.cli" <<'CLI'
embed-server --server-config=standalone-full.xml --std-out=discard
batch
/subsystem=messaging-activemq/server=default/jms-queue=EPIMJobsQueue:add(entries=["java:/jms/queue/EPIMJobsQueue","java:jboss/exported/jms/queue/EPIMJobsQueue"])
/subsystem=messaging-activemq/server=default/jms-queue=EPIMBatchQueue:add(entries=["java:/jms/queue/EPIMBatchQueue","java:jboss/exported/jms/queue/EPIMBatchQueue"])
/subsystem=messaging-activemq/server=default/jms-queue=EPIMEventQueue:add(entries=["java:/jms/queue/EPIMEventQueue","java:jboss/exported/jms/queue/EPIMEventQueue"])
/system-property=application.properties.location:add(value="${jboss.server.config.dir}/epim")
run-batch
stop-embedded-server
CLI
  "$WF_HOME/bin/jboss-cli.sh" --file="$WF_HOME/epim-setup.cli"
  touch "$WF_HOME/.epim-configured"
fi

# the settings folder
mkdir -p "$WF_HOME/standalone/configuration/epim"
cp "$SETTINGS"/sharedConfig.properties "$SETTINGS"/eMessages*.properties "$WF_HOME/standalone/configuration/epim/"

# the application user
vendor=$(setting appserver.vendor)
user=$(setting "$vendor.context.username")
[ -n "$user" ] || { echo "no $vendor.context.username in $SETTINGS/sharedConfig.properties" >&2; exit 1; }
"$WF_HOME/bin/add-user.sh" -s -a -u "$user" -p "$EPIM_APP_PASSWORD" -g guest \
  -sc "$WF_HOME/standalone/configuration"
echo "WildFly $WF_VERSION set up in $WF_HOME (application user $user)"
