#!/bin/sh
# Makes target/stubs.jks for the stand-in sign-in service (stubs/stubs/StubServers.java): a
# self-signed certificate for the https host names the code names, and a trust entry for it, so
# the same file serves as the server's key store and as the tests' trust store
# (-Djavax.net.ssl.trustStore=target/stubs.jks -Djavax.net.ssl.trustStorePassword=stubpass).
set -e
cd "$(dirname "$0")/.."
out=target/stubs.jks
[ -f "$out" ] && exit 0
mkdir -p target
names=dns:auth.example,dns:sp.portal.example,dns:sp.store.example,dns:sp.vendor-store.example,dns:store-service.example,dns:sp.service-gateway.example,dns:market.android.com,dns:localhost
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sp.portal.example \
	-ext SAN=$names -storetype PKCS12 -keystore "$out.tmp" -storepass stubpass -keypass stubpass
keytool -exportcert -alias stubs -keystore "$out.tmp" -storepass stubpass -file target/stubs.cer
keytool -importcert -noprompt -alias stubs-trust -file target/stubs.cer -keystore "$out.tmp" -storepass stubpass
rm target/stubs.cer
mv "$out.tmp" "$out"
