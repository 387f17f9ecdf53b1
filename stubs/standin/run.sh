#!/usr/bin/env bash
# Compiles and starts the stand-in server (standin.Standin) on its own, from the repository root.
# Extra arguments go to java, e.g. -Dstandin.http.port=8080 -Dstandin.https.port=8443.
set -euo pipefail
cd "$(dirname "$0")/../.."
gson=~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1
mkdir -p target/standin/classes
javac -encoding UTF-8 -d target/standin/classes -cp "$gson" stubs/standin/*.java
exec java "$@" -cp "target/standin/classes:$gson" standin.Standin
