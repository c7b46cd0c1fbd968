#!/usr/bin/env bash
# Does for the Maven build what the Android plug-in would: puts each unpacked AAR's classes on the
# class paths, packages the app's res/ with every AAR's res/ through Debian's aapt into the resource
# APK that Robolectric loads, writes the libraries' R classes, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aapt" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
done
for d in "$T"/aars/main/*/; do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$T/aapt/$n"
    # This aapt predates <id name=""/> and android:lStar.
    find "$T/aapt/$n" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$T/aapt/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for d in "$T"/aars/test/*/; do
  n=$(basename "$d")
  [ -d "$T/aars/main/$n" ] || [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/test-classes"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java keeps its ids (res/values/public.xml pins them).
rm -f "$T/generated-sources/r/com/zalvilin/player432/R.java"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.zalvilin.player432
PROPS
