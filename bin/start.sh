#!/usr/bin/env bash
# Builds the program, starts what it talks to (MariaDB, Redis, a Kafka broker, the SMTP server and the
# SMS gateway stand-in), then runs the program in the foreground; stops what it started when it ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -ntp install -DskipTests
bin/services.sh storm_sun
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT INT TERM
mkdir -p target/run

# Kafka broker, single node in KRaft mode, its jars fetched by Maven
mvn -q -B -ntp -f bin/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/run/kafka.cp"
kafka=(java -Dlog4j.configuration="file:$PWD/bin/kafka/log4j.properties" -cp "$(cat target/run/kafka.cp)")
if [ ! -f /tmp/storm-sun-kafka/meta.properties ]; then
    "${kafka[@]}" kafka.tools.StorageTool format -t "$("${kafka[@]}" kafka.tools.StorageTool random-uuid)" -c bin/kafka/server.properties >/dev/null
fi
"${kafka[@]}" kafka.Kafka bin/kafka/server.properties > target/run/kafka.log 2>&1 &
pids+=($!)

# SMTP server on 127.0.0.1:2525 (email.properties)
/usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null || { apt-get update -qq && apt-get install -y -qq python3-aiosmtpd >/dev/null; }
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 > target/run/smtp.log 2>&1 &
pids+=($!)

# SMS gateway stand-in on 127.0.0.1:8090 (sms.gateway.url)
java -cp stubs/sms-gateway/target/classes sms.gateway.SmsGatewayStub 8090 target/run/sms-gateway.log > /dev/null 2>&1 &
pids+=($!)

for port in 9092 2525 8090; do
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 1; done
done

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED -cp "sun-boot/target/classes:$(cat sun-boot/target/classpath.txt)" \
    com.ixtavan.storm.sun.boot.SunBootstrap "$@" &
pids+=($!)
wait "${pids[-1]}"
