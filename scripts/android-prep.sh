#!/bin/bash
# Takes classes and resources out of the AARs that Maven copied, and links the app's resources
# with Debian's aapt: R for com.upcosystems.upco, com.zalrebex.project and each library.
set -e
cd "$(dirname "$0")/.."
T=target; A=$T/aars
rm -rf $T/built-sources $T/generated-sources/r
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P="com.zalrebex.project"
for a in $A/*.aar; do
  n=$(basename "$a" .aar); d=$A/x/$n; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "../../$n.aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$P"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
P
# The server replacement (stubs/server) runs as its own process; its classes go to
# target/server-classes.
mkdir -p $T/server-classes
javac -nowarn -d $T/server-classes stubs/server/stubs/server/*.java
