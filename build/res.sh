#!/bin/bash
# Links the app's resources with Capacitor's and the AARs' by Debian's aapt (v1): it writes the R
# classes of the library packages, the resource package Robolectric loads, and the classes of the
# AARs into target/classes. $1 is Capacitor's src/main.
set -e
cap=$1
t=target
mkdir -p $t/classes $t/x $t/fw $t/generated-sources/r $t/test-classes/com/android/tools
unzip -qo $t/android-14.jar resources.arsc AndroidManifest.xml -d $t/fw
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/x/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # aapt v1 reads no aapt2-style <id name="x"/>.
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id --custom-package com.getcapacitor.android \
  --extra-packages "${pkgs#com.getcapacitor.android:}" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I $t/fw -J $t/generated-sources/r -F $t/app.ap_
# Capacitor's own assets (native-bridge.js) join the app's.
(cd "$cap" && zip -qr "$OLDPWD/$t/app.ap_" assets)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=kr.landavik.drive
P
