#!/bin/bash
# Makes R.java for the app and for each AAR unpacked in target/aar that has resources (their
# packages taken from their manifests), and target/resources.ap_, the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")"
A=target/aar
G=target/generated-sources/r
rm -rf "$G"
mkdir -p "$G"
S=()
P=""
for d in "$A"/*/; do
  [ -d "$d/res" ] || continue
  # framework-res here is API 29: resources for API 30 and above can't be linked against it.
  rm -rf "$d"/res/*-v3[0-9]*
  # Debian's aapt 1 takes <item type="id"/> where newer AARs write <id/>.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g' {} +
  # nor the attributes that API 29 lacks.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E '/<attr name="android:(lStar)"/d' {} +
  S+=(-S "$d/res")
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -J "$G" -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -F target/resources.ap_
