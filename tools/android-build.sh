#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the manifest and resources with aapt.
# Run by Maven in generate-sources: $1 is the build directory (target/).
set -euo pipefail
T="$1"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
A="$T/android"; GEN="$T/generated-sources/r"
rm -rf "$A" "$GEN"; mkdir -p "$A/libres" "$A/assets" "$GEN" "$T/classes" "$T/test-classes"

pkgs=(); res=(); activities=""
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$A/aar/$name"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  # Main AARs go with the app's classes, test-only ones with the tests.
  out="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && out="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -f "$out/module-info.class"
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$A/libres/$name"
    # aapt v1 knows no <id name="x"/>, and framework-res (API 29) has no android:lStar.
    find "$A/libres/$name" -name '*.xml' -exec perl -0pi -e \
      's/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g; s/^.*android:lStar.*\n//mg' {} +
    res+=(-S "$A/libres/$name")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    activities+=$(perl -0ne 'print "$1\n" while /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/sg' "$dir/AndroidManifest.xml")
  fi
done

# The merged manifest: the app's own, with the libraries' activities (ui-test-manifest's among them).
ACT="$activities" perl -0pe 's/(<\/application>)/$ENV{ACT}\n$1/' "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res[@]}" -A "$A/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$extra" -F "$A/resources.ap_"
# The app's own R is the tracked R.java.
rm -f "$GEN/com/mivilin/m3umovie/R.java"
