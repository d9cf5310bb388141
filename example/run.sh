#!/usr/bin/env bash
# Builds the library, lays the example program out as the library expects it under target/example/ and starts it.
# Usage: example/run.sh <repository-url>    e.g. example/run.sh http://localhost:8080
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests package
mkdir -p target/example/lib target/example-classes
cp target/jupdater-*.jar target/example/lib/jupdater.jar
javac --release 8 -cp target/example/lib/jupdater.jar -d target/example-classes example/ExampleApp.java
printf 'Main-Class: ExampleApp\nClass-Path: lib/jupdater.jar\n' > target/example-classes/manifest.txt
jar cfm target/example/example.jar target/example-classes/manifest.txt -C target/example-classes ExampleApp.class
exec java -jar "$PWD/target/example/example.jar" "$1"
