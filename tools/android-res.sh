#!/bin/bash
# Builds the Android side that Maven can't: unpacks the AAR dependencies into the class
# directories and makes R (app + libraries) and the resource apk with Debian's aapt.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -e "$f" ] || continue
  d=$X/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$f" in $T/aar-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d $out; fi; done
  # aapt 10 does not know <id name=".."/> and android:lStar (API 31)
  find "$d/res" -path '*values*' -name '*.xml' 2>/dev/null | xargs -r sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' || true
done
S=(); P=()
for d in $X/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  grep -q "$(basename "$d")" <(ls $T/aar 2>/dev/null | sed 's/\.aar$//') || continue
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
# Tests also host single composables (createComposeRule): the same resources under a manifest
# that adds androidx.activity.ComponentActivity (what ui-test-manifest would merge in).
mkdir -p $T/test-manifest
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f --auto-add-overlay -I $FW -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" -F $T/resources-test.ap_
R=$T/generated-sources/r/androidx/core/R.java
[ -f $R ] && sed -i 's/\(public static final int ColorStateListItem_lStar=\([^;]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' $R
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/$T/test-manifest/AndroidManifest.xml" "$PWD/$T/resources-test.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
