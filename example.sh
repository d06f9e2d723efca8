#!/usr/bin/env bash
# Runs the example: ./example.sh server PORT | ./example.sh client HOST PORT TEXT [FILE]
set -eu
dir=$(cd "$(dirname "$0")" && pwd)
mvn -B -q -f "$dir/pom.xml" test-compile dependency:build-classpath -Dmdep.outputFile="$dir/target/example.classpath"
keystore="$dir/src/test/resources/localhost.p12"
exec java --add-opens java.base/java.io=ALL-UNNAMED \
    -Djavax.net.ssl.keyStore="$keystore" -Djavax.net.ssl.keyStorePassword=changeit \
    -Djavax.net.ssl.trustStore="$keystore" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$dir/target/classes:$dir/target/test-classes:$(cat "$dir/target/example.classpath")" \
    com.company.product.socket.example.SocketCallExample "$@"
