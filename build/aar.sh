#!/bin/sh
# Unpacks the aar libraries copied to target/aar: classes into target/classes, resources into
# aapt's package (target/resources.ap_) with an R class for each library's package.
set -e
cd target && mkdir -p ../src/main/assets
mkdir -p classes generated-sources/r classes/com/android/tools
res="" pkgs=""
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -o -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && (cd classes && unzip -o -q "../$dir/classes.jar" -x 'META-INF/*')
  if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -A ../src/main/assets $res ${pkgs:+--extra-packages ${pkgs#:}} \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
printf "android_resource_apk=$PWD/resources.ap_\nandroid_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml\nandroid_merged_assets=$(cd .. && pwd)/src/main/assets\n" > classes/com/android/tools/test_config.properties
