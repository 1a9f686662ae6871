#!/usr/bin/env bash
# Starts the stand-in servers (stubs/StandIns.java) in the background; stop them with stubs/stop.sh.
# At first start it makes their self-signed certificate and the trust store the test JVM uses.
set -eu
cd "$(dirname "$0")"
mkdir -p run
if [ -f run/standins.pid ] && kill -0 "$(cat run/standins.pid)" 2>/dev/null; then
    echo "stand-ins already running"; exit 0
fi
if [ ! -f run/trust.p12 ]; then
    san=$(grep -v '^#' hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
    keytool -genkeypair -alias tracker -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tracker.example \
        -ext "SAN=$san" -keystore run/tracker.p12 -storetype PKCS12 -storepass standin -keypass standin
    keytool -exportcert -alias tracker -keystore run/tracker.p12 -storepass standin -file run/tracker.cer
    keytool -importcert -noprompt -alias tracker -file run/tracker.cer -keystore run/trust.p12 \
        -storetype PKCS12 -storepass standin
fi
nohup java -Dstubs.dir=. StandIns.java > run/standins.log 2>&1 &
echo $! > run/standins.pid
for _ in $(seq 1 120); do
    grep -q "stand-ins ready" run/standins.log && { cat run/standins.log; exit 0; }
    kill -0 "$(cat run/standins.pid)" 2>/dev/null || break
    sleep 0.5
done
cat run/standins.log; echo "stand-ins failed to start"; exit 1
