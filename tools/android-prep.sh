#!/bin/bash
# Called by exec-maven-plugin in generate-sources with ${project.build.directory}.
# Needs: aapt (Debian package aapt) and /usr/share/android-framework-res/framework-res.apk (package android-framework-res).
#  1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. copy + sanitise each AAR's res/ for aapt v1 (API 29 framework), run aapt once for the app + all library packages:
#     -> target/generated-sources/r/**/R.java, target/android/resources.ap_
#  3. write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=$(cd "$1" && pwd); B=$(dirname "$T")
FW=/usr/share/android-framework-res/framework-res.apk
A=$T/android
rm -rf "$A" "$T/generated-sources/r"; mkdir -p "$A/res" "$A/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # $1 aar dir, $2 dest
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done; return 0
}
pkgs=(); sargs=(); acts=""
for kind in main test; do
  [ -d "$T/aar/$kind" ] || continue
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for f in "$T/aar/$kind"/*.aar; do
    name=$(basename "$f" .aar); d=$T/aar-x/$name
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
    unpack "$d" "$dest"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # activities declared by test libraries (e.g. ui-test-manifest's ComponentActivity) go into the test manifest
    if [ $kind = test ]; then
      acts+=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o '<activity[^>]*/>' | sed 's/android:theme="[^"]*"//' || true)
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$A/res/$name"
      sargs+=(-S "$A/res/$name")
    fi
    [ -s "$d/R.txt" ] && [ -n "$pkg" ] && pkgs+=("$pkg")
  done
done
# --- sanitise for aapt v1 + API-29 framework-res  ---
bash "$B/tools/sanitize-res.sh" "$A/res"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'network.unicrium.wallet' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${sargs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" \
  --min-sdk-version 30 --target-sdk-version 34 \
  -F "$A/resources.ap_" > "$A/aapt.log" 2>&1 || { grep -v "has no default translation" "$A/aapt.log" | head -50 >&2; }
[ -f "$A/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# test manifest = app manifest + activities of test-only AARs
sed "s#</application>#$(echo "$acts" | sed 's/[&#]/\\&/g')</application>#" "$B/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=network.unicrium.wallet
PROPS
echo "android-prep: $(ls "$T/aar/main" | wc -l) main AARs, $(ls "$T/aar/test" 2>/dev/null | wc -l) test AARs, ${#sargs[@]} res args, R for $(echo "$extra" | tr ':' '\n' | wc -l) lib packages" >&2
