#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path, their res/ for aapt), then packages the
# manifest, resources and assets with Debian's aapt into one resources package for Robolectric, and writes R only
# for the library packages (the app's own R classes are committed).
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
capacitor=$top/node_modules/@capacitor/android/capacitor/src/main
work=$target/aar-res
rm -rf "$work" "$target/assets" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

res=(-S "$top/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  [ "$name" = test-monitor ] && out=$target/test-classes
  mkdir -p "$work/$name"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$work/$name" 2>/dev/null || true
  [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$out"
  [ "$name" = test-monitor ] && continue
  if [ -d "$work/$name/res" ]; then
    # aapt 1 reads <item type="id"/> but not the short <id/> form.
    find "$work/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar is newer than the framework aapt links against: it becomes a local float attr, so that the
    # styleable field ColorStateListItem_android_lStar that core reads stays.
    find "$work/$name/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$work/$name/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && [ "$package" != androidx.coordinatorlayout ] && packages+=":$package"
  fi
done

# The framework that aapt links against (API 29) has no microphone or camera service type; Robolectric reads the
# full text manifest.
mkdir -p "$target/aapt"
sed 's/phoneCall|microphone|camera/phoneCall/' "$top/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"

cp -r "$top/src/main/assets/." "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"

aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$target/assets" \
  --custom-package com.getcapacitor.android --extra-packages "${packages#com.getcapacitor.android:}" \
  -m -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=app.alsalix.messenger
PROPS
