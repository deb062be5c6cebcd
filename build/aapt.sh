#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put under target/aar (classes.jar into the class folders,
# res/ kept for aapt), then has Debian's aapt make R and the resource APK that Robolectric reads.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
extra=()
for kind in main test; do
  dest="$target/classes"; [ "$kind" = test ] && dest="$target/test-classes"
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    [ "$kind" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    out="$target/aar/unpacked/$name"
    [ -d "$out" ] || { mkdir -p "$out" && unzip -qo "$aar" -d "$out"; }
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dest" -x "META-INF/*" >/dev/null 2>&1 || true
    if [ "$kind" = main ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
      pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)"
      extra+=(-S "$out/res" --extra-packages "$pkg")
    fi
  done
done
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" ${extra[@]+"${extra[@]}"} \
  -A "$base/src/main/assets" -I "$framework" -F "$target/resources.ap_"
