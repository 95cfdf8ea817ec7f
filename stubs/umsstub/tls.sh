#!/usr/bin/env bash
# Part of the stand-in UMS server: makes its self-signed certificate for localhost and *.localhost
# in DIR/ums.p12 (password changeit), unless it is there already. The same file serves as the
# server's key store and as the client JVM's trust store (javax.net.ssl.trustStore).
set -euo pipefail
dir=${1:-target/tls}
mkdir -p "$dir"
[ -f "$dir/ums.p12" ] && exit 0
keytool -genkeypair -alias ums -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=localhost" -ext "SAN=dns:localhost,dns:*.localhost" \
	-storetype PKCS12 -keystore "$dir/ums.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
