#!/usr/bin/env bash
# The settings that point the app's host names at the backend stand-in on this machine, made by
# Maven (generate-test-resources) with the target folder as argument; none of it is committed:
# - backend/hosts, for -Djdk.net.hosts.file: api.chat.example and ws.chat.example on loopback
#   addresses of their own, where the stand-in listens on port 443; api.parse.com, Parse's server,
#   on the API's address, where the stand-in also answers Parse's installation save;
# - the stand-in's self-signed certificate for those names, in backend/server.p12 for the stand-in
#   and in backend/truststore.p12 for the app (-Djavax.net.ssl.trustStore). Password: howler.
set -euo pipefail
dir=${1:-target}/backend
mkdir -p "$dir"
cat > "$dir/hosts" <<HOSTS
127.0.0.1 localhost $(hostname)
127.0.0.2 api.chat.example api.parse.com
127.0.0.3 ws.chat.example
HOSTS
if [[ ! -f $dir/truststore.p12 ]]; then
  rm -f "$dir/server.p12"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.chat.example -ext SAN=dns:api.chat.example,dns:ws.chat.example,dns:api.parse.com \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass howler
  keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass howler -file "$dir/backend.cer"
  keytool -importcert -noprompt -alias backend -file "$dir/backend.cer" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass howler
fi
