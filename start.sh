#!/usr/bin/env bash
# Builds the translator and starts it in MicroEmulator's window.
# PHONE=siemens starts it as a Siemens phone instead of a JSR-75 one; MICROPHONE names the
# recording the microphone hands over; extra arguments go to the emulator.
set -e
cd "$(dirname "$0")"
phone_dir="$HOME/.microemulator"
mkdir -p "$phone_dir/speaker" "$phone_dir/filesystem/e" "$phone_dir/siemens/0" "$phone_dir/siemens/4"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ "$PHONE" = siemens ]; then
  phone=(-Dsiemens.fs.root="$phone_dir/siemens" -Dcom.siemens.mp.systemfolder.voicememo=0:/)
  impl=com.siemens.mp.io.file.SiemensFileSystem
else
  phone=(-Dmicroedition.io.file.FileConnection.version=1.0 -Dfileconn.dir.recordings=file:///e/)
  impl=org.microemu.cldc.file.FileSystem
fi
exec java -Dfile.encoding=ISO-8859-1 -Dmicroedition.locale="${LOCALE:-en-US}" "${phone[@]}" \
  -Dmicrophone="${MICROPHONE:-$phone_dir/microphone.wav}" -Dspeaker="$phone_dir/speaker" \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system --rms file --impl "$impl" \
  --propertiesjad translator.jad "$@" unnamed.HelloWorld
