#!/usr/bin/env bash
# Starts the SII stand-in (sii_stub.py) on 127.0.0.1:443 in the background. It makes, in
# stubs/sii/run/: a certificate for the SII host names, a trust store holding it (password
# "changeit") and a hosts file that points those names at 127.0.0.1. The JVM that runs the program
# or the tests needs the options printed at the end. Stop: kill "$(cat stubs/sii/run/pid)".
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=prewww1.aeat.es" \
    -addext "subjectAltName=DNS:prewww1.aeat.es,DNS:www1.agenciatributaria.gob.es" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias sii-stub -file run/cert.pem -keystore run/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 prewww1.aeat.es\n127.0.0.1 www1.agenciatributaria.gob.es\n127.0.0.1 localhost\n' > run/hosts
nohup python3 sii_stub.py run/cert.pem run/key.pem "${SII_PORT:-443}" > run/stub.log 2>&1 &
echo $! > run/pid
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"${SII_PORT:-443}") 2>/dev/null && break; sleep 0.1; done
echo "-Djdk.net.hosts.file=$PWD/run/hosts -Djavax.net.ssl.trustStore=$PWD/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
