#!/usr/bin/env bash
# Build step (generate-test-resources): makes what the back-end stand-in (stubs/backend) and the app
# under test need to meet over HTTPS without any change to the app's URLs: a key store with a
# self-signed certificate naming every placeholder host, a trust store holding that certificate, and
# a hosts file mapping each host to the stand-in's address.
# Usage: backend-certs.sh <output dir> <address the stand-in binds>
set -euo pipefail
OUT=$1
IP=$2
PASS=changeit
HOSTS="api.wallet-backend.example vending.payments.example backend.example vending.example
vending.service.example portal.example api.service.example api.example api.app.example payments.example
machine-info.example app-server.example api.wallet-host.example api.vendor.example api.vending.example"
mkdir -p "$OUT"
san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
if [ ! -f "$OUT/keystore.p12" ] || [ "$(cat "$OUT/san" 2>/dev/null)" != "$san" ]; then
  rm -f "$OUT/keystore.p12" "$OUT/truststore.p12" "$OUT/backend.crt"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend stand-in" -ext "SAN=${san%,}" \
    -storetype PKCS12 -keystore "$OUT/keystore.p12" -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -alias backend -keystore "$OUT/keystore.p12" -storepass "$PASS" \
    -file "$OUT/backend.crt" 2>/dev/null
  keytool -importcert -noprompt -alias backend -file "$OUT/backend.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS" 2>/dev/null
  echo "$san" > "$OUT/san"
fi
{
  echo "127.0.0.1 localhost $(cat /proc/sys/kernel/hostname 2>/dev/null)"
  for h in $HOSTS; do echo "$IP $h"; done
} > "$OUT/hosts"
