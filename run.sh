#!/bin/sh
# Builds the game and starts it in MicroEmulator's window, with the score service stand-in on loopback.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -DincludeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.cp
python3 stubs/score_server.py 8642 &
server=$!
trap 'kill $server' EXIT
java -Dfile.encoding=UTF-8 -cp "$(cat target/emulator.cp):target/Bubbles.jar" org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 --propertiesjad target/Bubbles.jad z.playw.bubbles.GameMIDlet
