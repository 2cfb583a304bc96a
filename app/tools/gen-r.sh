#!/bin/bash
# Generates R.java (app package + every library package) and a resource apk with Debian's aapt (v1).
# usage: gen-r.sh MAIN_DIR(manifest + res) AARS_DIR FRAMEWORK_APK OUT_DIR
set -euo pipefail
MAIN=$1; AARS=$2; FW=$3; OUT=$4
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
LIB_RES=()
PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then LIB_RES+=("$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
S_ARGS=(-S "$MAIN/res")
while read -r r; do S_ARGS+=(-S "$r"); done < <(python3 "$(dirname "$0")/res-fix.py" "$OUT/res-fixed" "${LIB_RES[@]}")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'fit.vitruve.vitruve' | paste -sd:)
echo "aapt: ${#LIB_RES[@]} library res dirs, R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 34 \
  -M "$MAIN/AndroidManifest.xml" "${S_ARGS[@]}" -I "$FW" \
  -J "$OUT/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
