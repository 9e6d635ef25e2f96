#!/usr/bin/env bash
# Builds the translator and starts it in MicroEmulator's window as a JSR-75 phone.
# Extra arguments go to the emulator before the MIDlet class (for example --impl of another phone).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dfile.encoding=ISO-8859-1 -Dmicroedition.locale="${LOCALE:-en-US}" \
  -Dmicroedition.io.file.FileConnection.version=1.0 \
  -Dfileconn.dir.recordings=file:///e/ \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system --rms file --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad translator.jad "$@" unnamed.HelloWorld
