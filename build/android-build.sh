#!/bin/sh
# Run by Maven (pom.xml, generate-sources) with the JDK's home as $1: unpacks the support
# library's AARs that copy-dependencies left in target/aar, puts their classes in target/classes,
# makes R and the resource table with Debian's aapt, and builds the unrar-jni stand-in with gcc.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/native"
res="" packages=""
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/unrar-jni/unrar-jni.c \
  -o "$t/native/libunrar-jni.so"
