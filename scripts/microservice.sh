#!/usr/bin/env bash
# Starts the ESMS microservice (002_microservice) and, beside it, the replacement of its API server
# (stubs/esms-api, on 127.0.0.1:8095 = esms.baseUrl). First declares the durable queue ESMS on the
# RabbitMQ broker at 127.0.0.1:5672 (guest/guest): the service consumes it but does not declare it.
# Arguments go to the stub (repositories, process flows and users besides its defaults), e.g.
#   scripts/microservice.sh repository:Products processFlow:Approval user:alice:secret:2
# Needs the build (mvn -B install) and, once, the database: 002_microservice/db/esms-db.sh.
# Logs and process ids: 002_microservice/target/esms-api.log|.pid and esms.log|.pid
# (stop: kill "$(cat 002_microservice/target/esms.pid)" "$(cat 002_microservice/target/esms-api.pid)").
set -euo pipefail
cd "$(dirname "$0")/.."
LIB="001_mitevan/target/webcm/WEB-INF/lib/*"
OUT=002_microservice/target

tmp=$(mktemp -d)
cat > "$tmp/DeclareEsmsQueue.java" <<'JAVA'
public class DeclareEsmsQueue {
  public static void main(String[] a) throws Exception {
    com.rabbitmq.client.ConnectionFactory f = new com.rabbitmq.client.ConnectionFactory();
    f.setHost("127.0.0.1"); f.setUsername("guest"); f.setPassword("guest");
    try (com.rabbitmq.client.Connection c = f.newConnection()) {
      c.createChannel().queueDeclare("ESMS", true, false, false, null);
    }
  }
}
JAVA
java -cp "$LIB" "$tmp/DeclareEsmsQueue.java"
rm -rf "$tmp"

java -cp "stubs/esms-api/target/classes:$LIB" com.mitevan.stubs.esmsapi.EsmsApiStub 8095 "$@" > $OUT/esms-api.log 2>&1 &
echo $! > $OUT/esms-api.pid
java -cp "002_microservice/target/classes:001_mitevan/target/webcm/WEB-INF/classes:$LIB" \
  com.mitevan.services.microservice.RpcServer > $OUT/esms.log 2>&1 &
echo $! > $OUT/esms.pid
echo "esms-api stub pid $(cat $OUT/esms-api.pid), ESMS service pid $(cat $OUT/esms.pid)"
