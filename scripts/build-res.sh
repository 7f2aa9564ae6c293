#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (target/classes),
# makes R with Debian's aapt, builds the "sc", "opentok" and "pl_droidsonroids_gif" native stand-ins and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
res_args=() pkgs=(com.karumi.dexter unnamed)
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
    touch "$d"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# AARs that only the tests need (Robolectric's androidx.test): their classes go to target/test-classes.
for aar in $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  m=$T/aar-test/$(basename "$aar" .aar).done
  if [ ! -f "$m" ] || [ "$aar" -nt "$m" ]; then
    unzip -p "$aar" classes.jar > $T/aar-test/classes.tmp && unzip -qo $T/aar-test/classes.tmp -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
    touch "$m"
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.privemex.modelclub
PROPS
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
if [ ! -f $T/native/libsc.so ] || [ stubs/sc/sc.c -nt $T/native/libsc.so ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/sc/sc.c -o $T/native/libsc.so
fi
if [ ! -f $T/native/libopentok.so ] || [ stubs/opentok/opentok.c -nt $T/native/libopentok.so ]; then
  gcc -shared -fPIC stubs/opentok/opentok.c -o $T/native/libopentok.so
fi
if [ ! -f $T/native/libpl_droidsonroids_gif.so ] || [ stubs/gif/gif.c -nt $T/native/libpl_droidsonroids_gif.so ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/gif/gif.c -o $T/native/libpl_droidsonroids_gif.so
fi
