#!/usr/bin/env bash
# Explodes the AARs onto the class path, links the resources with Debian's aapt into R.java and
# resources.ap_, and writes Robolectric's test_config.properties. Called by Maven (pom.xml).
set -euo pipefail
T=$1 FRAMEWORK=$2
B=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar-x
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  d=$X/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$T/classes" -x 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1 || [ $? -eq 11 ]
    done
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v3?
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
         s#(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#$1#g;
         s#<attr\s+format="[^"]*"\s+(name="android:)#<attr $1#g;
         s#<attr name="android:lStar"\s*/>##g'
    fi
  fi
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.velnevia.pic.edit
EOF
# Nothing to link again when no resource, asset or the manifest changed since the last link.
if [ -f "$T/resources.ap_" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" \
    "$0" -newer "$T/resources.ap_" -print -quit)" ]; then exit 0; fi
assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$B/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, which aapt v1 can't link: give it lStar's index.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" && continue
  sed -i -E 's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' "$r"
done
