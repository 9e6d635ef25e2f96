#!/usr/bin/env bash
# Builds the translator, starts the stand-in for its remote services (stubs/standin) unless it
# runs, and starts the program in MicroEmulator's window.
# PHONE=siemens starts it as a Siemens phone instead of a JSR-75 one; MICROPHONE names the
# recording the microphone hands over; extra arguments go to the emulator.
set -e
cd "$(dirname "$0")"
phone_dir="$HOME/.microemulator"
services="$phone_dir/services"
mkdir -p "$phone_dir/speaker" "$phone_dir/filesystem/e" "$phone_dir/siemens/0" "$phone_dir/siemens/4" "$services"

packages=(apertium apertium-eng-spa espeak-ng lame ffmpeg pocketsphinx pocketsphinx-en-us tesseract-ocr tesseract-ocr-eng)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

if [ ! -f "$services/truststore.p12" ]; then
  rm -f "$services/server.p12"
  keytool -genkeypair -keystore "$services/server.p12" -storetype PKCS12 -storepass changeit -alias ocr \
    -keyalg RSA -validity 3650 -dname CN=cloud.ocrsdk.com -ext SAN=dns:cloud.ocrsdk.com 2>/dev/null
  keytool -exportcert -keystore "$services/server.p12" -storepass changeit -alias ocr -file "$services/server.cer" 2>/dev/null
  keytool -importcert -noprompt -keystore "$services/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias ocr -file "$services/server.cer" 2>/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
  nohup java -Dservices.dir="$services" -Dservices.corpus=stubs/standin/corpus.txt \
    -Dservices.keystore="$services/server.p12" -cp target/classes standin.RemoteServices \
    > "$services/server.log" 2>&1 &
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
fi

if [ "$PHONE" = siemens ]; then
  phone=(-Dsiemens.fs.root="$phone_dir/siemens" -Dcom.siemens.mp.systemfolder.voicememo=0:/)
  impl=com.siemens.mp.io.file.SiemensFileSystem
else
  phone=(-Dmicroedition.io.file.FileConnection.version=1.0 -Dfileconn.dir.recordings=file:///e/)
  impl=org.microemu.cldc.file.FileSystem
fi
exec java -Dfile.encoding=ISO-8859-1 -Dmicroedition.locale="${LOCALE:-en-US}" "${phone[@]}" \
  -Dmicrophone="${MICROPHONE:-$phone_dir/microphone.wav}" -Dspeaker="$phone_dir/speaker" \
  -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore="$services/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system --rms file --impl "$impl" \
  --propertiesjad translator.jad "$@" unnamed.HelloWorld
