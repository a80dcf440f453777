#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# res/ folders and packages go to aapt, which makes R.java for the app and for each library,
# and the resource table that Robolectric loads (named in test_config.properties).
set -e
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
app=com.qihoo360.feichuan
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=""; packages=":com.qihoo360.groupshare"
for a in "$target"/aar/*.aar; do
  n=$target/aar/$(basename "$a" .aar)
  rm -rf "$n"; mkdir -p "$n"
  unzip -qo "$a" -d "$n"
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d "$target/classes"
  if [ -d "$n/res" ]; then
    res="$res -S $n/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app
END
